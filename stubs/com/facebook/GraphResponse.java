/* Stand-in for the Facebook Android SDK's GraphResponse: the JSON answer to a GraphRequest. */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** The answer's body, or null when the stand-in has no answer for the request's path. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
