/*
 * Wraps the Google Sign-In client for the game's login flow. init builds a GoogleSignInClient that
 * asks for email, profile and a server auth code. login starts the sign-in Activity with
 * RC_SIGN_IN, and the host Activity must forward results to onActivityResult, which sends the
 * outcome to handleSignInSuccess or handleSignInFailure. Every outcome reaches the game through
 * LoginSdk.runOnGLThread, either as the caller's Runnable or as a LoginLibrary failure
 * notification. State lives in static fields, so init must run before login or logout, and only
 * the latest login callback is kept.
 */
package com.fenvotor.game.sdklibrary.login.thirdlogin;

import android.app.Activity;
import android.content.Intent;

import com.fenvotor.game.sdklibrary.login.LoginSdk;
import com.fenvotor.game.sdklibrary.login.util.LoginLogUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class LoginLibrary_google {
    private static final String TAG = "LoginLibrary_google";

    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results with any
     * other code.
     */
    private static final int RC_SIGN_IN = 100;

    /**
     * Stays null until init succeeds; login and logout check it and report failure instead of
     * proceeding.
     */
    private static GoogleSignInClient googleSignInClient;
    /**
     * Set by each login call and read when the result arrives, so a second login before the first
     * returns replaces it.
     */
    private static Runnable mLoginSuccessCallback;
    static Activity mActivity;

    /**
     * A message containing "Cannot find a matching credential" is treated as a cancel or no usable
     * account: it is logged briefly and reported as a login failure. Any other exception is logged
     * with its stack. An ApiException's status code then picks one of three specific diagnostic
     * lines or a generic one.
     */
    private static void handleSignInFailure(Exception e) {
        if(e.getMessage() != null && e.getMessage().contains("Cannot find a matching credential")) {
            LoginLogUtils.d(TAG, "handleSignInFailure cancel or no valid Google account.");
            LoginSdk.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    LoginLibrary.onLoginServerFail();
                }
            });
            return;
        }

        LoginLogUtils.e(TAG, "handleSignInFailure ex=" + e.getMessage(), e);
        if(e instanceof ApiException) {
            int errorCode = ((ApiException) e).getStatusCode();
            switch (errorCode) {
                case 10:
                    LoginLogUtils.d(TAG, "handleSignInFailure msg: 客户端 ID 配置错误");
                    break;
                case 7:
                    LoginLogUtils.d(TAG, "handleSignInFailure msg：签名不匹配或 APP_ID 错误");
                    break;
                case 12500:
                    LoginLogUtils.d(TAG, "handleSignInFailure msg: 设备未安装 Google Play 服务或版本过低");
                    break;
                default:
                    LoginLogUtils.d(TAG, "handleSignInFailure msg: 错误码 " + errorCode);
                    break;
            }
        }else {
            LoginLogUtils.d(TAG, "handleSignInFailure msg:" + e.getMessage());
        }

        // Reached on every path but the early return, so each failure posts exactly one
        // onLoginServerFail.
        LoginSdk.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LoginLibrary.onLoginServerFail();
            }
        });

    }

    /**
     * Stores the account id and display name in LoginLibrary under the Google type before the
     * callback is posted, so the callback can read them. If login stored no callback, the sign-in
     * is reported as onLoginServerFail.
     */
    private static void handleSignInSuccess(GoogleSignInAccount account) {
        LoginLogUtils.d(TAG, "handleSignInSuccess login success displayName=" + account.getDisplayName() + ", email=" + account.getEmail());
        String id = account.getId();
        String name = account.getDisplayName();
        LoginLogUtils.d(TAG, "handleSignInSuccess id=" + id + ", name=" + name);
        LoginLibrary.updateLoginInfo(LoginLibrary.ThirdLoginType.Google,  id, name);

        if (mLoginSuccessCallback != null) {
            LoginSdk.runOnGLThread(mLoginSuccessCallback);
        } else {
            LoginSdk.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    LoginLibrary.onLoginServerFail();
                }
            });
        }
    }

    /**
     * mActivity is set before the client is built, so it holds the new Activity even when building
     * throws. In that case only an error is logged and googleSignInClient keeps its earlier value.
     */
    public static void init(Activity activity, String serverClientId) {
        LoginLogUtils.d(TAG, "init");

        mActivity = activity;

        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .requestServerAuthCode(serverClientId)
                    .build();

            googleSignInClient = GoogleSignIn.getClient(mActivity, gso);
            LoginLogUtils.d(TAG, "GoogleSignInOptions=" + gso);

        } catch (Exception e) {
            e.printStackTrace();
            LoginLogUtils.e(TAG, "init fail err=" + e.getMessage());
        }
    }

    /**
     * resultCode is not checked; the outcome comes only from the Task, whose failure surfaces as
     * an ApiException in getResult.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                handleSignInSuccess(account);
            } catch (ApiException e) {
                handleSignInFailure(e);
            }
        }
    }

    /**
     * Without a client, failure is posted at once and the callback is not stored. Otherwise the
     * callback is kept for handleSignInSuccess and the sign-in Activity is launched.
     */
    public static void login(Runnable loginSuccessCallback) {

        LoginLogUtils.d(TAG, "googleLogin");

        if(googleSignInClient == null) {
            LoginLogUtils.d(TAG, "googleLogin googleSignInClient is null");
            LoginSdk.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    LoginLibrary.onLoginServerFail();
                }
            });
            return;
        }

        mLoginSuccessCallback = loginSuccessCallback;
        Intent signInIntent = googleSignInClient.getSignInIntent();
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public static void logout(Runnable logoutCallback) {
        LoginLogUtils.d(TAG, "googleLoginOut");

        if(googleSignInClient == null) {
            LoginLogUtils.d(TAG, "googleLogout googleSignInClient is null");
            LoginSdk.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    LoginLibrary.onLogoutServerFail();
                }
            });
            return;
        }
        // The listener is tied to mActivity and hands each outcome to the GL thread. A successful
        // sign-out with a null logoutCallback is still reported as onLogoutServerFail.
        googleSignInClient.signOut().addOnCompleteListener(mActivity, task -> {
            if (task.isSuccessful()) {
                LoginLogUtils.d(TAG, "googleLoginOut success");
                if(logoutCallback != null) {
                    LoginSdk.runOnGLThread(logoutCallback);
                }else {
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginLibrary.onLogoutServerFail();
                        }
                    });
                }
            } else {
                if(task.getException() != null){
                    task.getException().printStackTrace();
                    LoginLogUtils.d(TAG, "googleLoginOut fail ex=" + task.getException().getMessage());
                }else {
                    LoginLogUtils.d(TAG, "googleLoginOut fail");
                }
                LoginSdk.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        LoginLibrary.onLogoutServerFail();
                    }
                });
            }
        });
    }

    /**
     * Makes no Google call; it only posts deleteCallback, or onDeleteAccountFail when the callback
     * is null.
     */
    public static void deleteAccount(Runnable deleteCallback) {
        LoginLogUtils.d(TAG, "deleteAccount");
        if(deleteCallback != null) {
            LoginSdk.runOnGLThread(deleteCallback);
        }else {
            LoginSdk.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    LoginLibrary.onDeleteAccountFail();
                }
            });
        }
    }
}
