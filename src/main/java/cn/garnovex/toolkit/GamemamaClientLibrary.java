/*
 * Connects a login SDK to native game code. init stores the activity and sets the SDK's debug mode
 * from FunctionLibrary. initData then starts LoginSdk with this class's constants, the app name
 * and version, and the shared listener; it needs init to have run because it dereferences the
 * stored activity. Every listener callback returns silently while no activity is stored; otherwise
 * it posts the matching native method to the GL thread with runOnGLThread, passing its arguments
 * through unchanged. handleOldData separately hands an earlier player ID, a saved request id and
 * optional third-party login data to the SDK.
 */
package cn.garnovex.toolkit;

import com.DordaLio.garnovex.AppActivity;
import com.DordaLio.garnovex.R;
import com.fenvotor.game.sdklibrary.login.LoginSdk;
import com.fenvotor.game.sdklibrary.login.util.FunctionUtils;
import com.fenvotor.game.sdklibrary.login.util.GamemamaClientUtils;
import com.fenvotor.game.sdklibrary.login.util.LoginLogUtils;
import com.fenvotor.game.sdklibrary.login.util.LoginMgrListener;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;

public class GamemamaClientLibrary {
    private static final String TAG = "Hello-GameMaMa";
    /**
     * Shared by initData and every listener callback. While it is null, callbacks drop their
     * results and initData throws a NullPointerException at getString.
     */
    static AppActivity mActivity;
    private static String mRequestId;
    /**
     * Preference key from which handleOldData reads an earlier request id through
     * FunctionLibrary.getStringForKey.
     */
    private static String mRequestIdSaveKey = "gamemama_request_id";

    /**
     * Each callback below follows one pattern: return if no activity is stored, otherwise wrap the
     * native call in a Runnable for runOnGLThread. Parameters are declared final so the anonymous
     * Runnable can capture them. Results arriving before init are lost, not queued.
     */
    private static LoginMgrListener mLoginMgrListener = new LoginMgrListener() {
        @Override
        public void onInitDataSuccessCallback() {
            if (mActivity == null) {
                return;
            }
            // Runs on the thread that delivered the SDK callback, before the native success is
            // posted; the same registration attempt follows a successful player-info save.
            FunctionMgr.tryRegisterDevice();
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onInitDataSuccess();
                }
            });
        }

        @Override
        public void onInitDataFailCallback() {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onInitDataFail();
                }
            });
        }

        @Override
        public void onLoginServerSuccessCallback(final String jsonStr) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onLoginServerSuccess(jsonStr);
                }
            });
        }

        @Override
        public void onLoginServerFailCallback() {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onLoginServerFail();
                }
            });
        }

        // A cancelled login reaches native code as onLoginServerFail, so the native side sees
        // cancel and failure the same way.
        @Override
        public void onLoginServerCancelCallback() {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onLoginServerFail();
                }
            });
        }

        @Override
        public void onGetActivityInfoSuccessCallback(final String jsonStr) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onGetActivityInfoSuccess(jsonStr);
                }
            });
        }

        @Override
        public void onGetActivityInfoFailCallback() {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onGetActivityInfoFail();
                }
            });
        }

        @Override
        public void onSavePlayerInfoSuccessCallback() {
            if (mActivity == null) {
                return;
            }
            FunctionMgr.tryRegisterDevice();
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onSavePlayerInfoSuccess();
                }
            });
        }

        @Override
        public void onSavePlayerInfoFailCallback() {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onSavePlayerInfoFail();
                }
            });
        }

        @Override
        public void onLogoutServerSuccessCallback(final String jsonStr) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onLogoutServerSuccess(jsonStr);
                }
            });
        }

        @Override
        public void onLogoutServerFailCallback() {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onLogoutServerFail();
                }
            });
        }

        // The timestamp goes to native code exactly as received; no unit conversion happens here.
        @Override
        public void onGetServerTimeSuccessCallback(final long timestamp) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onGetServerTimeSuccess(timestamp);
                }
            });
        }

        @Override
        public void onGetServerTimeFailCallback() {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onGetServerTimeFail();
                }
            });
        }

        @Override
        public void onDeleteAccountSuccessCallback() {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onDeleteAccountSuccess();
                }
            });
        }

        @Override
        public void onDeleteAccountFailCallback() {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onDeleteAccountFail();
                }
            });
        }

        // The leaderboard callbacks pass the SDK's values through untouched: JSON text here, a
        // boolean for the confirmation, and two strings for rank state and ranking list.
        @Override
        public void onLeaderboardSettlementRecordsCallback(final String jsonStr) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onLeaderboardSettlementRecords(jsonStr);
                }
            });
        }
        @Override
        public void onConfirmLeaderboardSettlementRecordsCallback(final boolean result) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onConfirmLeaderboardSettlementRecords(result);
                }
            });
        }

        @Override
        public void onLeaderboardFinishCallback(final String rankState, final String rankingList) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onLeaderboardFinish(rankState, rankingList);
                }
            });
        }
    };

    /**
     * Implemented in native code; within this class each is called only from a GL-thread Runnable
     * built by the listener, with onLoginServerFail serving both failure and cancel.
     */
    public static native void onInitDataSuccess();
    public static native void onInitDataFail();
    public static native void onLoginServerSuccess(String loginStr);
    public static native void onLoginServerFail();
    public static native void onGetActivityInfoSuccess(String activityInfoStr);
    public static native void onGetActivityInfoFail();
    public static native void onSavePlayerInfoSuccess();
    public static native void onSavePlayerInfoFail();
    public static native void onLogoutServerSuccess(String logoutStr);
    public static native void onLogoutServerFail();
    public static native void onGetServerTimeSuccess(long timestamp);
    public static native void onGetServerTimeFail();
    public static native void onDeleteAccountSuccess();
    public static native void onDeleteAccountFail();
    public static native void onLeaderboardSettlementRecords(String jsonStr);
    public static native void onConfirmLeaderboardSettlementRecords(boolean result);
    public static native void onLeaderboardFinish(String rankState, String rankingList);

    /**
     * initData passes APP_CODE, APP_SECRET and API_BASE_URL to LoginSdk.init.
     */
    public static final String APP_CODE = "YOUR_APP_CODE";
    public static final String API_BASE_URL = "https://api.example";
    public static final String APP_SECRET = "YOUR_APP_SECRET";
    public static final String API_BASE_URL_TEST = "https://api-test.example";
    public static final String APP_SECRET_TEST = "YOUR_APP_SECRET_TEST";

    /**
     * Delegates directly to GamemamaClientUtils; no value is cached in this class.
     */
    public static String getGameMamaPlayerID() {
        return GamemamaClientUtils.getGameMamaPlayerID();
    }

    /**
     * Must run before initData and before any listener result can reach native code, since both
     * depend on mActivity; debug mode follows FunctionLibrary.isDebugMode at the time of this
     * call.
     */
    public static void init(AppActivity activity) {
        FenvoTorLog.i(TAG, "init");
        mActivity = activity;
        LoginSdk.setDebugMode(FunctionLibrary.isDebugMode());
    }

    public static void handleOldData(String playerID, boolean isLoginGame, String thirdLoginID, int internalLoginType) {
        LoginLogUtils.i(TAG, "handleOldData playerId=" + playerID + ", oldIsLoginGame=" + isLoginGame + ", oldLoginUid=" + thirdLoginID + ", oldILoginType=" + internalLoginType);
        // The saved request id is read before the argument checks, with an empty-string default
        // passed for a missing key.
        String oldRequestId = FunctionLibrary.getStringForKey(mRequestIdSaveKey, "");
        // Nothing is handed to the SDK for a null or empty player ID, for the literal "0", or when
        // no request id was saved. For example, handleOldData("0", true, "x", 1) returns without
        // any SDK call.
        if (playerID == null || playerID.isEmpty() || playerID.equals("0")) {
            return;
        }
        if (oldRequestId == null || oldRequestId.isEmpty()) {
            return;
        }
        LoginSdk.initOldGamemamaInfo(playerID, oldRequestId);
        // Third-party login data is forwarded only when the old session was logged in, so
        // isLoginGame is always true in that call.
        if (isLoginGame) {
            LoginSdk.initOldThirdLoginInfo(isLoginGame, thirdLoginID, internalLoginType);
        }
    }

    public static void initData() {
        FenvoTorLog.i(TAG, "initData");
        // Dereferences mActivity, so init must have been called first.
        String appName = mActivity.getString(R.string.app_name);
        String appVersion = FunctionLibrary.getCurVersionName();
        String appCode = APP_CODE;
        String baseUrl = API_BASE_URL;
        String appSecret = APP_SECRET;
        FunctionUtils.GameEngineType gameEngineType = FunctionUtils.GameEngineType.GAME_ENGINE_COCOS;
        // Fixed SDK options (Cocos engine type, float button enabled and a component mask of 41)
        // go to LoginSdk.init together with mLoginMgrListener, through which the SDK reports its
        // results.
        boolean needGameMamaFloatButton = true;
        // 组件掩码
        int componentMask = 41;
        LoginSdk.init(mActivity, appCode, appSecret, baseUrl, gameEngineType, appVersion, appName,
            needGameMamaFloatButton, componentMask, mLoginMgrListener);
    }

    /**
     * Returns what LoginLibrary.getNetType reports, with no interpretation here.
     */
    public static boolean getNetType() {
        return com.fenvotor.game.sdklibrary.login.thirdlogin.LoginLibrary.getNetType();
    }

}
