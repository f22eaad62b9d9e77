/*
 * Wraps Firebase Remote Config in static calls for the game. init takes the singleton, applies
 * default settings and loads default values from an XML resource. fetch requests fresh values and
 * activates them when the fetch succeeds. The getters read the current values, or return empty,
 * false or 0 while no instance has been assigned. fetch before init fails on the null instance,
 * and the failure is only logged.
 */
package cn.jalnoro.toolkit;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigLibrary {
    private static final String TAG = "RemoteConfig";
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Failures are logged only; if a step after getInstance throws, the instance stays assigned
     * and the getters still use it.
     */
    public static void init(Context context, int configXmlId)
    {
        try {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
            mFirebaseRemoteConfig.setConfigSettings(configSettings);
            mFirebaseRemoteConfig.setDefaults(configXmlId);
        }
        catch (Exception e) {
            Log.e("RemoteConfigLibrary", "Fail to Init!");
        }
    }
    /**
     * Set true after the first successful fetch and activation; nothing in this class reads it.
     */
    private static boolean mIsRemoteConfigFetched = false;

    /**
     * Catches Error as well as Exception, so both are logged instead of propagating while the
     * fetch starts; failures inside the completion callback are not caught here.
     */
    public static void fetch()
    {
        try {
        // 3600 * 12 = 43200 seconds; cached values younger than this are returned without
        // contacting the service.
        long cacheExpiration = 3600 * 12; // 12hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, "Fetch Succeed !");
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            mFirebaseRemoteConfig.activateFetched();

                            mIsRemoteConfigFetched = true;
                            Log.i(TAG, "AdIntervalCount: " + getLong("AdIntervalCount"));
                        } else {
                            Log.i(TAG, "Fetch Failed!");
                        }

                    }
                });
        }
        catch (Exception e){
            Log.e(TAG, "Fail to fetch!");
        }
        catch (Error e){
            Log.e(TAG, "Fail to fetch!");
        }
    }

    /**
     * Before init, or if getInstance failed, each getter returns a fixed fallback: empty, false or
     * 0.
     */
    public static String getString(String keyString){
        if(mFirebaseRemoteConfig != null)
            return mFirebaseRemoteConfig.getString(keyString);
        return "";
    }
    public static boolean getBoolean(String keyString){
        if(mFirebaseRemoteConfig != null)
            return mFirebaseRemoteConfig.getBoolean(keyString);
        return false;
    }
    public static long getLong(String keyString){
        if(mFirebaseRemoteConfig != null)
            return mFirebaseRemoteConfig.getLong(keyString);
        return 0;
    }
    public static double getDouble(String keyString){
        if(mFirebaseRemoteConfig != null)
            return mFirebaseRemoteConfig.getDouble(keyString);
        return 0;
    }
    /**
     * Public key names for callers; this class does not use them itself.
     */
    public static final String KEY_BANNER_ON_80 = "ads_banner_enable_8";
    public static final String KEY_FULL_ON_80 = "ads_full_enable_8";
}
