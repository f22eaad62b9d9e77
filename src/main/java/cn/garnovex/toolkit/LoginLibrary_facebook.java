/*
 * Runs a Facebook login, then fetches the user's name and id with a Graph "me" request and passes
 * the id to SocialShareLibrary.onLoginSuccess. The callback manager and its login callback are
 * created on the first facebookLogin call and reused after that. onActivityResult must forward the
 * login activity's result to that manager for the callback to fire, and init must supply the
 * Activity before a login starts.
 */
package cn.garnovex.toolkit;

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

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLibrary_facebook {
    static Activity mActivity;
    public static void init(Activity activity){
        mActivity = activity;
    }

    /**
     * Reset to 0 on success and on cancel, and left unchanged on error.
     */
    static int reLoginCount = 0;
    static CallbackManager callbackManager;
    public static void facebookLogin(){
        if(callbackManager == null){
            callbackManager = CallbackManager.Factory.create();
            // Callback registration
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    FenvoTorLog.d("facebookShare", "facebook login onSuccess!!!!");
                    reLoginCount = 0;
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(final JSONObject object, GraphResponse response) {
                                    try {
                                    // Re-parses the response text into a new object. getString
                                    // throws JSONException if name or id is missing; that
                                    // exception is caught, so onLoginSuccess is then skipped.
                                    JSONObject jsonObject = new JSONObject(object.toString());
                                    String userName = jsonObject.getString("name");
                                    String userId = jsonObject.getString("id");
                                    FenvoTorLog.d("facebookShare", jsonObject.toString());
                                    SocialShareLibrary.onLoginSuccess(userId);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                    Bundle parameters = new Bundle();
                    // Requests only name and id, the two keys read in onCompleted.
                    parameters.putString("fields", "name,id");
                    request.setParameters(parameters);
                    // Asynchronous, so onSuccess returns before the user id is known and
                    // onLoginSuccess runs later.
                    request.executeAsync();

                }

                @Override
                public void onCancel() {
                    reLoginCount = 0;
                    FenvoTorLog.d("facebookShare", "onCancel! " );
                }

                @Override
                public void onError(FacebookException exception) {
                    FenvoTorLog.d("facebookShare", "onError! :"+exception.getMessage());
                }
            });
        }

        // Logging out first clears any current session, so each call starts a fresh login and
        // reaches onSuccess with a new token.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email"));
    }


    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives before the first facebookLogin has no manager to receive it and is
        // dropped.
        if(callbackManager != null){
            callbackManager.onActivityResult(requestCode,resultCode,data);
        }
    }
}
