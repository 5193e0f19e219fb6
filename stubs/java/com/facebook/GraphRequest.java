// Stand-in for the sign-in SDK (not served): answers the "me" request for the local account of
// Profile, on the main thread and later, as the real SDK does; no outside host is called.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
                                            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = answerMe();
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    // The local account's fields named in "fields" (id and name when none are named), or null
    // when the token is not the local account's
    private JSONObject answerMe() {
        if (accessToken == null || !Profile.LOCAL_USER_ID.equals(accessToken.getUserId())) {
            return null;
        }
        Map<String, String> account = new LinkedHashMap<>();
        account.put("id", Profile.LOCAL_USER_ID);
        account.put("first_name", Profile.LOCAL_FIRST_NAME);
        account.put("last_name", Profile.LOCAL_LAST_NAME);
        account.put("name", Profile.LOCAL_FIRST_NAME + " " + Profile.LOCAL_LAST_NAME);

        Map<String, String> answer = new LinkedHashMap<>();
        for (String field : parameters.getString("fields", "id,name").split(",")) {
            String name = field.trim();
            if (account.containsKey(name)) {
                answer.put(name, account.get(name));
            }
        }
        return new JSONObject(answer);
    }
}
