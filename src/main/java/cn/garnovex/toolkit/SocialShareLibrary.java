package cn.garnovex.toolkit;

import android.content.Intent;

import com.DordaLio.garnovex.AppActivity;

/**
 * Facebook login relay for sharing: results come back through onActivityResult, and the user id
 * reaches the game on the GL thread.
 */
public class SocialShareLibrary {
    private static final String TAG = "SocialShareLibrary";
    private static AppActivity mActivity;

    public static native void onFacebookLoginSuccess(String userId);

    public static void init(AppActivity activity) {
        FenvoTorLog.i(TAG, "init");
        mActivity = activity;
        LoginLibrary.init(activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoginLibrary.onActivityResult(requestCode, resultCode, data);
    }

    public static void onLoginSuccess(final String userId) {
        FenvoTorLog.i(TAG, "onLoginSuccess userId=" + userId);
        if (mActivity == null) {
            return;
        }
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onFacebookLoginSuccess(userId);
            }
        });
    }
}
