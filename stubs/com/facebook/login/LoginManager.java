/*
 * Stand-in for the Facebook SDK's LoginManager. The Facebook login screen is not here: the result
 * Intent that comes back to onActivityResult carries the user's profile as JSON (EXTRA_PROFILE,
 * with at least "id"); RESULT_CANCELED is a cancel, a result without a profile an error.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.FacebookActivity";
    /** Extra of the result Intent: the logged-in user's profile as a JSON string. */
    public static final String EXTRA_PROFILE = "com.facebook.login.profile";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return onLoginResult(resultCode, data, callback);
            }
        });
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        String profile = data == null ? null : data.getStringExtra(EXTRA_PROFILE);
        try {
            JSONObject me = new JSONObject(profile == null ? "" : profile);
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), me.getString("id"));
            GraphRequest.putProfile(token.getToken(), me);
            callback.onSuccess(new LoginResult(token));
        } catch (JSONException e) {
            callback.onError(new FacebookException("login failed: no user profile in the result"));
        }
        return true;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** No session is kept between logins here, so there is nothing to end. */
    public void logOut() {
    }
}
