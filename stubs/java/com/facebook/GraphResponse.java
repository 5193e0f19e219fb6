// Stand-in for the sign-in SDK (not served): the answer to a GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    // The answer's fields, or null when the request was not signed in
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
