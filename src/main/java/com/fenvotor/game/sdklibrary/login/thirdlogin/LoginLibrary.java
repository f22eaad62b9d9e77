/*
 * Routes third-party sign-in through Facebook or Google to per-provider helper classes, and keeps
 * the local login state both in static fields and in storage through FunctionUtils keys. login,
 * logout and deleteAccount turn an integer code into a provider, record it as the current type,
 * and hand that provider's helper a Runnable that runs the matching GamemamaClientUtils server
 * step. init stores the activity and listener, sets up the helpers only when third-party login is
 * enabled, then reloads the persisted state. Failure notices reach the listener through
 * LoginSdk.runOnGLThread, and each update method writes its field and its stored key together.
 */
package com.fenvotor.game.sdklibrary.login.thirdlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.fenvotor.game.sdklibrary.login.LoginSdk;
import com.fenvotor.game.sdklibrary.login.util.FunctionUtils;
import com.fenvotor.game.sdklibrary.login.util.GamemamaClientUtils;
import com.fenvotor.game.sdklibrary.login.util.LoginLogUtils;
import com.fenvotor.game.sdklibrary.login.util.LoginMgrListener;

public class LoginLibrary {
    private static final String TAG = "LoginLibrary";
    /**
     * Unknown is what getLoginTypeByInt returns for any code other than 0 or 1; with Unknown, no
     * provider helper is called.
     */
    public enum ThirdLoginType {
        Unknown,
        Facebook,
        Google
    }

    /**
     * Set only by init; while it is null, deleteAccount, login and logout record the type but do
     * nothing else, and getNetType returns false.
     */
    static Activity mActivity;
    private static ThirdLoginType mCurLoginType = ThirdLoginType.Unknown;
    /**
     * Defaults to true, so before init the entry points take the provider path; init overwrites
     * it.
     */
    private static boolean mSupportThirdSDKLogin = true;
    private static LoginMgrListener mLoginMgrListener = null;

    /**
     * Storage keys for FunctionUtils; the login flag is stored as the integer 1 or 0, not as a
     * boolean.
     */
    private static String mIsLoginGameKey = "gamemama_is_login_game";
    private static boolean mIsLoginGame = false;
    private static String mLoginUidKey = "gamemama_login_uid";
    private static String mLoginUid = "";
    private static String mLoginedTypeKey = "gamemama_logined_type";
    /**
     * -1 means no logined type; initLoginedType uses it both as the read default and to tell
     * whether initOld supplied a value.
     */
    private static int mDefaultLoginedType = -1;
    private static int mLoginedType = mDefaultLoginedType;
    private static String mLoginNameKey = "gamemama_login_name";
    private static String mLoginName = "";

    static LoginMgrListener getLoginMgrListener() {
        return mLoginMgrListener;
    }

    /**
     * When third-party login is disabled, the failure goes straight to the listener. Otherwise
     * mCurLoginType is updated even when the activity is null or the code maps to Unknown, and in
     * those cases no callback of any kind fires.
     */
    public static void deleteAccount(int loginType) {
        if (!mSupportThirdSDKLogin) {
            onDeleteAccountFail();
            return;
        }

        ThirdLoginType curLoginType = getLoginTypeByInt(loginType);
        mCurLoginType = curLoginType;
        LoginLogUtils.d(TAG, "deleteAccount loginType=" + curLoginType);
        if (mActivity != null) {
            // The helper gets the server deletion as a Runnable; whether and when it runs is up to
            // the helper.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    GamemamaClientUtils.deleteAccount();
                }
            };
            if (curLoginType == ThirdLoginType.Facebook) {
                LoginLibrary_facebook.deleteAccount(runnable);
            } else if (curLoginType == ThirdLoginType.Google) {
                LoginLibrary_google.deleteAccount(runnable);
            }
        }
    }

    public static boolean getIsLoginGame() {
        return mIsLoginGame;
    }

    public static String getLoginName() {
        return mLoginName;
    }

    /**
     * Gives "fb" or "gp" for the type most recently chosen by login, logout or deleteAccount;
     * gives "" when disabled or while the type is still the initial Unknown.
     */
    public static String getLoginProvider() {
        if (!mSupportThirdSDKLogin) {
            return "";
        }

        ThirdLoginType curLoginType = getLoginType();
        String loginProvider = "";
        if (curLoginType == ThirdLoginType.Facebook) {
            loginProvider = "fb";
        } else if (curLoginType == ThirdLoginType.Google) {
            loginProvider = "gp";
        }
        return loginProvider;
    }

    public static ThirdLoginType getLoginType() {
        return mCurLoginType;
    }


    /**
     * Example: 1 gives Google, while 2 or -1 give Unknown; updateLoginInfo applies the reverse
     * mapping when it stores the type.
     */
    public static ThirdLoginType getLoginTypeByInt(int loginType) {
        ThirdLoginType curLoginType = ThirdLoginType.Unknown;
        if (loginType == 0) {
            curLoginType = ThirdLoginType.Facebook;
        } else if (loginType == 1) {
            curLoginType = ThirdLoginType.Google;
        }
        return curLoginType;
    }

    public static String getLoginUid() {
        return mLoginUid;
    }

    public static int getLoginedType() {
        return mLoginedType;
    }

    /**
     * On API 29 and later, returns true only for an active network with cellular, Wi-Fi or
     * Ethernet transport, so other transports give false; on older versions it returns whether the
     * active NetworkInfo is connected.
     */
    public static boolean getNetType() {
        if (mActivity == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)(mActivity.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager == null) {
            return false;
        }

        boolean isConnected = false;
        boolean hasNetType = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            // A null capabilities object leaves hasNetType false.
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // 数据网络
                    hasNetType = true;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // Wifi网络
                    hasNetType = true;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    // 网线
                    hasNetType = true;
                }
            }
        } else {
            // isConnected is used only on this legacy path; an exception is logged and the result
            // stays false.
            try {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    isConnected = true;
                }
                hasNetType = isConnected;
            } catch (Exception e) {
                LoginLogUtils.i(TAG, e.getMessage());
            }
        }

        return hasNetType;
    }

    /**
     * The order matters: initIsLoginGame must run before initLoginUid and initLoginedType, because
     * both read mIsLoginGame to decide whether values seeded by initOld are written to storage
     * before the reload.
     */
    public static void init(Activity activity, String clientId, boolean supportThirdSDKLogin, LoginMgrListener loginMgrListener) {
        LoginLogUtils.d(TAG, "init target=" + activity);
        mActivity = activity;
        mSupportThirdSDKLogin = supportThirdSDKLogin;
        mLoginMgrListener = loginMgrListener;
        if (supportThirdSDKLogin) {
            LoginLibrary_google.init(mActivity, clientId);
            LoginLibrary_facebook.init(mActivity);
        }
        initIsLoginGame();
        initLoginUid();
        initLoginedType();
        initLoginName();
    }

    /**
     * mIsLoginGame can already be true here only if initOld ran first; that value is saved so the
     * reload that follows keeps it. The read defaults to 0, and only a stored 1 counts as logged
     * in.
     */
    private static void initIsLoginGame() {
        boolean oldIsLoginGame = mIsLoginGame;
        if (oldIsLoginGame) {
            FunctionUtils.setIntegerForKey(mIsLoginGameKey, oldIsLoginGame ? 1 : 0);
            LoginLogUtils.e(TAG, "initIsLoginGame oldValue=" + oldIsLoginGame);
        }

        LoginLogUtils.i(TAG, "initIsLoginGame");
        int isLoginGame = FunctionUtils.getIntegerForKey(mIsLoginGameKey, 0);
        mIsLoginGame = isLoginGame == 1;
    }

    private static void initLoginName() {
        mLoginName = FunctionUtils.getStringForKey(mLoginNameKey, "");
        LoginLogUtils.i(TAG, "initLoginName mLoginName=" + mLoginName);
    }

    /**
     * Example: initOld(true, "abc", 1) followed by init stores "abc" and reads it back. Without a
     * seeded uid, the stored value wins, with "" as the default.
     */
    private static void initLoginUid() {
        String uid = mLoginUid;
        if (mIsLoginGame && !mLoginUid.isEmpty()) {
            FunctionUtils.setStringForKey(mLoginUidKey, mLoginUid);
            LoginLogUtils.e(TAG, "initLoginUid oldValue=" + uid);
        }

        uid = FunctionUtils.getStringForKey(mLoginUidKey, "");
        mLoginUid = uid;
        LoginLogUtils.i(TAG, "initLoginUid mLoginUid=" + mLoginUid);
    }

    /**
     * Same pattern as the uid: a seeded type is saved only when it differs from -1, then the
     * stored value, defaulting to -1, replaces the field.
     */
    private static void initLoginedType() {
        int loginedType = mLoginedType;
        if (mIsLoginGame && loginedType != mDefaultLoginedType) {
            FunctionUtils.setIntegerForKey(mLoginedTypeKey, loginedType);
            LoginLogUtils.e(TAG, "initLoginedType oldValue=" + mLoginedType);
        }

        loginedType = FunctionUtils.getIntegerForKey(mLoginedTypeKey, mDefaultLoginedType);
        mLoginedType = loginedType;
        LoginLogUtils.i(TAG, "initLoginedType mLoginedType=" + mLoginedType);
    }

    /**
     * Seeds login state from an earlier source and ignores calls where isLoginGame is false. It
     * must run before init to be persisted; called afterwards, it changes the fields in memory
     * only.
     */
    public static void initOld(boolean isLoginGame, String loginUid, int loginedType) {
        if (!isLoginGame) {
            return;
        }

        LoginLogUtils.d(TAG, "initOld isLoginGame=" + isLoginGame + ", loginUid=" + loginUid + ", loginedType=" + loginedType);
        mIsLoginGame = isLoginGame;
        mLoginUid = loginUid;
        mLoginedType = loginedType;
    }

    /**
     * When third-party login is disabled, the login failure is reported at once. Otherwise, as
     * with deleteAccount, a null activity or an Unknown type leaves only mCurLoginType changed.
     */
    public static void login(int loginType) {
        if (!mSupportThirdSDKLogin) {
            onLoginServerFail();
            return;
        }

        ThirdLoginType curLoginType = getLoginTypeByInt(loginType);
        mCurLoginType = curLoginType;

        LoginLogUtils.d(TAG, "login loginType=" + curLoginType);
        if (mActivity != null) {
            // The server login runs only if the provider helper invokes this Runnable.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    GamemamaClientUtils.loginServer();
                }
            };
            if (curLoginType == ThirdLoginType.Facebook) {
                LoginLibrary_facebook.login(runnable);
            } else if (curLoginType == ThirdLoginType.Google) {
                LoginLibrary_google.login(runnable);
            }
        }
    }

    /**
     * Mirrors login: a disabled setting reports a logout failure, and otherwise the provider
     * helper is handed the server logout step.
     */
    public static void logout(int loginType) {
        if (!mSupportThirdSDKLogin) {
            onLogoutServerFail();
            return;
        }

        ThirdLoginType curLoginType = getLoginTypeByInt(loginType);
        mCurLoginType = curLoginType;
        LoginLogUtils.d(TAG, "logout loginType=" + curLoginType);
        if (mActivity != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    GamemamaClientUtils.logoutServer();
                }
            };
            if (curLoginType == ThirdLoginType.Facebook) {
                LoginLibrary_facebook.logout(runnable);
            } else if (curLoginType == ThirdLoginType.Google) {
                LoginLibrary_google.logout(runnable);
            }
        }
    }

    /**
     * Every result goes to both helpers, Google first, whatever the requestCode or the current
     * login type.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mSupportThirdSDKLogin) {
            return;
        }
        LoginLogUtils.d(TAG, "onActivityResult");
        LoginLogUtils.d(TAG, "requestCode=" + requestCode);
        LoginLogUtils.d(TAG, "resultCode=" + resultCode);
        LoginLogUtils.d(TAG, "data=" + data);
        LoginLibrary_google.onActivityResult(requestCode, resultCode, data);
        LoginLibrary_facebook.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The listener is read when the Runnable runs on the GL thread, not when it is posted, so a
     * listener set by a later init is used; if it is null, the notice is dropped.
     */
    public static void onDeleteAccountFail() {
        LoginSdk.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getLoginMgrListener() != null) {
                    getLoginMgrListener().onDeleteAccountFailCallback();
                }
            }
        });
    }

    /**
     * Posted to the GL thread like the other notices; nothing in this class calls it.
     */
    public static void onLoginServerCancel() {
        LoginSdk.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getLoginMgrListener() != null) {
                    getLoginMgrListener().onLoginServerCancelCallback();
                }
            }
        });
    }

    public static void onLoginServerFail() {
        LoginSdk.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getLoginMgrListener() != null) {
                    getLoginMgrListener().onLoginServerFailCallback();
                }
            }
        });
    }
    public static void onLogoutServerFail() {
        LoginSdk.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getLoginMgrListener() != null) {
                    getLoginMgrListener().onLogoutServerFailCallback();
                }
            }
        });
    }

    /**
     * Writes the defaults to storage as well as to the fields; -1 equals mDefaultLoginedType, so
     * the next init treats the type as unset.
     */
    public static void resetLoginInfo() {
        updateIsLoginGame(false);
        updateLoginUid("");
        updateLoginedType(-1);
        updateLoginName("");
    }

    /**
     * Stores the flag as 1 or 0, matching the read in initIsLoginGame.
     */
    protected static void updateIsLoginGame(boolean isLoginGame) {
        mIsLoginGame = isLoginGame;
        FunctionUtils.setIntegerForKey(mIsLoginGameKey, isLoginGame ? 1 : 0);
    }

    /**
     * Stores Facebook as 0 and Google as 1, the inverse of getLoginTypeByInt; Unknown is also
     * stored as 0, the initial value of curLoginedType.
     */
    protected static void updateLoginInfo(ThirdLoginType curLoginType, String uuid, String loginName) {
        updateIsLoginGame(true);
        updateLoginUid(uuid);

        int curLoginedType = 0;
        if (curLoginType == ThirdLoginType.Facebook) {
            curLoginedType = 0;
        } else if (curLoginType == ThirdLoginType.Google) {
            curLoginedType = 1;
        }
        updateLoginedType(curLoginedType);

        updateLoginName(loginName);
    }

    /**
     * The field and its stored key are written together, so the next init reads back this name.
     */
    protected static void updateLoginName(String loginName) {
        mLoginName = loginName;
        FunctionUtils.setStringForKey(mLoginNameKey, mLoginName);
        LoginLogUtils.i(TAG, "updateLoginName mLoginName=" + mLoginName);
    }

    protected static void updateLoginUid(String uid) {
        mLoginUid = uid;
        FunctionUtils.setStringForKey(mLoginUidKey, mLoginUid);
        LoginLogUtils.i(TAG, "updateLoginUid mLoginUid=" + mLoginUid);
    }

    protected static void updateLoginedType(int loginedType) {
        mLoginedType = loginedType;
        FunctionUtils.setIntegerForKey(mLoginedTypeKey, mLoginedType);
        LoginLogUtils.i(TAG, "updateLoginedType mLoginedType=" + mLoginedType);
    }
}
