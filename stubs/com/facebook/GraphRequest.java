/*
 * Stand-in for the Facebook Android SDK's GraphRequest: no network. "/me/friends" answers
 * {"data":[{"id":...},...]} with the ids listed, comma-separated, in the system property
 * "facebook.friend_ids"; any other path answers a response without a JSON body. The answer is
 * posted to the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        final GraphResponse response = new GraphResponse(answer());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject answer() {
        if (!"/me/friends".equals(graphPath)) {
            return null;
        }
        JSONArray friends = new JSONArray();
        String ids = System.getProperty("facebook.friend_ids", "");
        try {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    friends.put(new JSONObject().put("id", id.trim()));
                }
            }
            return new JSONObject().put("data", friends);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
