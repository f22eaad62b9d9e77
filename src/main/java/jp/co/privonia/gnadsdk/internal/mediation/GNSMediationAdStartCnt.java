package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Show counter per zone type (prefix "video" or the zone type name). The count starts again once
 * resetMs has passed since its first show; resetMs of 0 or less never resets it.
 */
public class GNSMediationAdStartCnt {

    private static final String PREF_NAME = "privonia_gnadsdk_showcnt";
    private static final String KEY_CNT = "_cnt";
    private static final String KEY_START = "_start";

    private static boolean expired(SharedPreferences prefs, String prefix, long resetMs) {
        long start = prefs.getLong(prefix + KEY_START, 0);
        return resetMs > 0 && System.currentTimeMillis() - start >= resetMs;
    }

    public static synchronized int getCnt(Context context, String prefix, long resetMs) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (expired(prefs, prefix, resetMs)) {
            return 0;
        }
        return prefs.getInt(prefix + KEY_CNT, 0);
    }

    public static synchronized void addCnt(Context context, String prefix, long resetMs) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int cnt = expired(prefs, prefix, resetMs) ? 0 : prefs.getInt(prefix + KEY_CNT, 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (cnt == 0) {
            editor.putLong(prefix + KEY_START, System.currentTimeMillis());
        }
        editor.putInt(prefix + KEY_CNT, cnt + 1).apply();
    }
}
