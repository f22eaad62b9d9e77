package com.fenvotor.game.sdklibrary.login.thirdlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenvotor.game.sdklibrary.login.LoginSdk;
import com.fenvotor.game.sdklibrary.login.util.LoginLogUtils;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Static wrapper around Facebook Login, the counterpart of LoginLibrary_google. Every outcome goes
 * through LoginSdk.runOnGLThread; callbacks are never invoked directly.
 */
public class LoginLibrary_facebook {
    private static final String TAG = "LoginLibrary_facebook";

    private static CallbackManager callbackManager;
    private static Runnable mLoginSuccessCallback;
    static Activity mActivity;

    public static void init(Activity activity) {
        LoginLogUtils.d(TAG, "init");
        mActivity = activity;
    }

    /**
     * Reads id and name through the Graph "me" request, stores them as the Facebook login, then
     * runs the callback that login registered.
     */
    private static void handleLoginSuccess(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            String id = object.getString("id");
                            String name = object.getString("name");
                            LoginLogUtils.d(TAG, "handleLoginSuccess id=" + id + ", name=" + name);
                            LoginLibrary.updateLoginInfo(LoginLibrary.ThirdLoginType.Facebook, id, name);
                        } catch (Exception e) {
                            LoginLogUtils.e(TAG, "handleLoginSuccess me request err=" + e.getMessage(), e);
                            LoginLibrary.onLoginServerFail();
                            return;
                        }
                        if (mLoginSuccessCallback != null) {
                            LoginSdk.runOnGLThread(mLoginSuccessCallback);
                        } else {
                            LoginLibrary.onLoginServerFail();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "name,id");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The callback is registered only on the first call; a later login replaces the success
     * callback, so only the most recent caller is notified.
     */
    public static void login(Runnable loginSuccessCallback) {
        LoginLogUtils.d(TAG, "facebookLogin");
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    LoginLogUtils.d(TAG, "facebookLogin onSuccess");
                    handleLoginSuccess(loginResult);
                }

                @Override
                public void onCancel() {
                    LoginLogUtils.d(TAG, "facebookLogin onCancel");
                    LoginLibrary.onLoginServerCancel();
                }

                @Override
                public void onError(FacebookException exception) {
                    LoginLogUtils.e(TAG, "facebookLogin onError ex=" + exception.getMessage(), exception);
                    LoginLibrary.onLoginServerFail();
                }
            });
        }
        mLoginSuccessCallback = loginSuccessCallback;
        // Logging out first forces a fresh login instead of reusing the previous session.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email"));
    }

    public static void logout(Runnable logoutCallback) {
        LoginLogUtils.d(TAG, "facebookLogout");
        LoginManager.getInstance().logOut();
        if (logoutCallback != null) {
            LoginSdk.runOnGLThread(logoutCallback);
        } else {
            LoginLibrary.onLogoutServerFail();
        }
    }

    /**
     * Facebook keeps no account to delete here; this only reports through the callback, or
     * failure when no callback is given.
     */
    public static void deleteAccount(Runnable deleteCallback) {
        LoginLogUtils.d(TAG, "deleteAccount");
        if (deleteCallback != null) {
            LoginSdk.runOnGLThread(deleteCallback);
        } else {
            LoginLibrary.onDeleteAccountFail();
        }
    }

    /**
     * Before the first login there is no callback manager, and results are dropped.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
