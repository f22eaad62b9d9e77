/*
 * Holds the Activity and engine type given to initData and offers static helpers built on them.
 * These post Runnables to the game's render thread, check network connectivity, and read and write
 * string and integer values in one private SharedPreferences file. initData must run first. Until
 * it does, the preference getters return the default, the setters do nothing, and runOnGLThread
 * drops its Runnable with an error log.
 */
package com.fenvotor.game.sdklibrary.login.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class FunctionUtils {
    private static final String TAG = "FuncUtils";

    /**
     * Selects how runOnGLThread delivers work: Unity uses the UI thread, and any other value needs
     * a GLSurfaceView in the layout.
     */
    public enum GameEngineType {
        GAME_ENGINE_UNKNOWN,
        GAME_ENGINE_COCOS,
        GAME_ENGINE_UNITY,
    }

    private static Activity mActivity;
    private static GLSurfaceView mGLSurfaceView;
    /**
     * The single preference file shared by every getter, setter and deleteSharedPreferences.
     */
    private static String mPrefName = "LoginSDKPrefsFile";
    private static GameEngineType mGEType = GameEngineType.GAME_ENGINE_UNKNOWN;

    /**
     * The content view is searched only once, so a GLSurfaceView added later is never found, and
     * non-Unity work is then dropped.
     */
    public static void initData(Activity activity, GameEngineType gameEngineType) {
        mActivity = activity;
        mGEType = gameEngineType;

        ViewGroup rootView = activity.findViewById(android.R.id.content);
        mGLSurfaceView = (GLSurfaceView) findGLSurfaceView(rootView);
    }

    /**
     * Depth-first search in child order that returns the first GLSurfaceView. Each subtree without
     * one logs "GLSurfaceView not found", so one miss can log several times.
     */
    private static View findGLSurfaceView(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childView = viewGroup.getChildAt(i);
            if (childView instanceof GLSurfaceView) {
                return childView;
            } else if (childView instanceof ViewGroup) {
                View found = findGLSurfaceView((ViewGroup) childView);
                if (found != null) {
                    return found;
                }
            }
        }
        LoginLogUtils.d(TAG, "GLSurfaceView not found");
        return null;
    }

    /**
     * For non-Unity engines, queueEvent runs the Runnable on the GLSurfaceView's render thread. If
     * no view was found, the Runnable never runs.
     */
    public static void runOnGLThread(Runnable run) {
        if(mGEType == GameEngineType.GAME_ENGINE_UNITY) {
            mActivity.runOnUiThread(run);
        }else {
            if(mGLSurfaceView == null) {
                LoginLogUtils.e(TAG, "runOnGLThread error mGLSurfaceView is null");
                return;
            }
            mGLSurfaceView.queueEvent(run);
        }
    }

    /**
     * True only when an active network exists and is both available and connected. A missing
     * Activity, no active network or any exception all give false.
     */
    public static boolean isNetworkConnected()  {
        if (mActivity != null) {
            try {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) mActivity.getSystemService(mActivity.CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                LoginLogUtils.i(TAG, "isNetworkConnected mNetworkInfo=" + mNetworkInfo);
                if (mNetworkInfo != null) {
                    LoginLogUtils.i(TAG, "isNetworkConnected available=" + mNetworkInfo.isAvailable() + ", connect=" + mNetworkInfo.isConnected());
                    return mNetworkInfo.isAvailable() && mNetworkInfo.isConnected();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LoginLogUtils.e(TAG, "isNetworkConnected ex=" + e.getMessage());
            }
        }

        return false;
    }

    /**
     * If the stored value is not a String, getString throws and the value's toString is returned
     * instead, so a stored int 5 reads as "5".
     */
    public static String getStringForKey(String key, String defReturn) {
        if(mActivity == null) {
            LoginLogUtils.e(TAG, "getStringForKey empty activity");
            return defReturn;
        }

        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(
                mPrefName,
                Context.MODE_PRIVATE);
        try {
            return sharedPreferences.getString(key, defReturn);
        } catch (Exception e) {
            e.printStackTrace();
            return sharedPreferences.getAll().get(key).toString();
        }
    }

    public static void setStringForKey(String key, String value) {
        if(mActivity == null) {
            LoginLogUtils.e(TAG, "setStringForKey empty activity");
            return;
        }

        SharedPreferences.Editor editor = mActivity.getSharedPreferences(
                mPrefName,
                Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply writes to disk in the background; getters see the new value right away.
        editor.apply();
    }

    /**
     * When getInt throws for a non-int entry, the raw value is converted instead. For example,
     * String "42" gives 42, Float 3.7 gives 3 and Boolean true gives 1. A Boolean false or a Long
     * gives defReturn.
     */
    public static int getIntegerForKey(String key, int defReturn) {
        if(mActivity == null) {
            LoginLogUtils.e(TAG, "getIntegerForKey empty activity");
            return defReturn;
        }

        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(
                mPrefName,
                Context.MODE_PRIVATE);
        try {
            return sharedPreferences.getInt(key, defReturn);
        } catch(Exception e) {
            e.printStackTrace();
        }

        Object num = sharedPreferences.getAll().get(key);
        if(num instanceof String) {
            return Integer.parseInt(num.toString());
        }else if(num instanceof Float) {
            return ((Float) num).intValue();
        }else if(num instanceof Boolean && ((Boolean) num).booleanValue()) {
            return 1;
        }else {
            return defReturn;
        }
    }
    public static void setIntegerForKey(String key, int value) {
        if(mActivity == null) {
            LoginLogUtils.e(TAG, "setIntegerForKey empty activity");
            return;
        }

        SharedPreferences.Editor editor = mActivity.getSharedPreferences(
                mPrefName,
                Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }
    public static void deleteSharedPreferences() {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        // commit writes synchronously, unlike apply in the setters, so the file is cleared before
        // this returns.
        editor.commit();
    }
}
