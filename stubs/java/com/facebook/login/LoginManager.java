// Stand-in for the sign-in SDK (not served): a login signs in the one local account of Profile with
// no screen and no outside host, and delivers the result to the registered callback on the main
// thread, later, as the real SDK does.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    // The stand-in's CallbackManager receives no activity results, so the callback is kept here;
    // the one registered last gets the result.
    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Profile.setCurrentProfile(new Profile(Profile.LOCAL_USER_ID,
                        Profile.LOCAL_FIRST_NAME, Profile.LOCAL_LAST_NAME));
                if (callback != null) {
                    callback.onSuccess(new LoginResult(new AccessToken(Profile.LOCAL_USER_ID)));
                }
            }
        });
    }
}
