package com.fenvotor.game.sdklibrary.login;

import android.app.Activity;
import android.content.Intent;

import com.fenvotor.game.sdklibrary.login.thirdlogin.LoginLibrary;
import com.fenvotor.game.sdklibrary.login.util.FunctionUtils;
import com.fenvotor.game.sdklibrary.login.util.GamemamaClientUtils;
import com.fenvotor.game.sdklibrary.login.util.LoginLogUtils;
import com.fenvotor.game.sdklibrary.login.util.LoginMgrListener;

/**
 * Entry point of the login SDK: sets up FunctionUtils, the third-party logins and the game-server
 * client, in that order. The old-data calls must come before init.
 */
public class LoginSdk {
    private static final String TAG = "LoginSdk";

    /**
     * System property that replaces the game server's base URL given to init (runs and tests point
     * it at a server on this machine).
     */
    public static final String BASE_URL_PROPERTY = "gm3.api.baseUrl";

    private static boolean mDebugMode = false;
    private static Activity mActivity;
    private static int mMaxActivityId = Integer.MAX_VALUE;

    public static void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
        LoginLogUtils.setDebugMode(debugMode);
    }

    public static boolean getDebugMode() {
        return mDebugMode;
    }

    /**
     * needFloatButton and componentMask are only logged: this SDK has no float button or optional
     * components.
     */
    public static void init(Activity activity, String appCode, String appSecret, String baseUrl,
                            FunctionUtils.GameEngineType gameEngineType, String appVersion, String appName,
                            boolean needFloatButton, int componentMask, LoginMgrListener loginMgrListener) {
        LoginLogUtils.i(TAG, "init appName=" + appName + ", appVersion=" + appVersion
                + ", needFloatButton=" + needFloatButton + ", componentMask=" + componentMask);
        mActivity = activity;
        FunctionUtils.initData(activity, gameEngineType);

        // The Google server client id comes from the app's resources (default_web_client_id).
        int clientIdRes = activity.getResources().getIdentifier("default_web_client_id", "string", activity.getPackageName());
        String clientId = clientIdRes == 0 ? "" : activity.getString(clientIdRes);
        LoginLibrary.init(activity, clientId, true, loginMgrListener);

        String apiBaseUrl = System.getProperty(BASE_URL_PROPERTY, baseUrl);
        GamemamaClientUtils.init(appCode, appSecret, apiBaseUrl, loginMgrListener, appVersion);
    }

    public static void initOldGamemamaInfo(String playerId, String requestId) {
        GamemamaClientUtils.initOld(playerId, requestId);
    }

    public static void initOldThirdLoginInfo(boolean isLoginGame, String loginUid, int loginedType) {
        LoginLibrary.initOld(isLoginGame, loginUid, loginedType);
    }

    public static void runOnGLThread(Runnable runnable) {
        FunctionUtils.runOnGLThread(runnable);
    }

    /**
     * Activities whose actId is above this value are left out of getActivityInfo's result.
     */
    public static int getMaxActivityId() {
        return mMaxActivityId;
    }

    public static void setMaxActivityId(int maxActivityId) {
        mMaxActivityId = maxActivityId;
    }

    public static Activity getActivity() {
        return mActivity;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoginLibrary.onActivityResult(requestCode, resultCode, data);
    }
}
