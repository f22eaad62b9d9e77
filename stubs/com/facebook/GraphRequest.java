/*
 * Stand-in for the Facebook SDK's GraphRequest, "me" requests only. There is no Graph API here:
 * the profile of each token is the one the login result carried (see LoginManager); the callback
 * gets the requested fields on the main looper, or null for an unknown token.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Map<String, JSONObject> profiles = new HashMap<>();

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /** Records the profile that belongs to a token; used by the login stand-in. */
    public static synchronized void putProfile(String token, JSONObject profile) {
        profiles.put(token, profile);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject result = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(result, new GraphResponse(result));
            }
        });
    }

    private JSONObject me() {
        JSONObject profile;
        synchronized (GraphRequest.class) {
            profile = accessToken == null ? null : profiles.get(accessToken.getToken());
        }
        if (profile == null) {
            return null;
        }
        String fields = parameters.getString("fields");
        if (fields == null) {
            return profile;
        }
        JSONObject result = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                if (profile.has(field.trim())) {
                    result.put(field.trim(), profile.get(field.trim()));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }
}
