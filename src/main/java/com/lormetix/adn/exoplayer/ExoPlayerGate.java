/*
 * Decides once per process whether the ExoPlayer-based player may be used, and keeps the reason in
 * a shared status. Three things must hold: a remote setting is on, no persisted disable is still
 * in force, and the Media3 ExoPlayer class can be found; isAvailable caches the outcome. Callers
 * report class, init and playback failures through onClassNotFound, onInitException and
 * handleFailure. These can switch availability off and persist the status, so later launches skip
 * ExoPlayer until the OS SDK version or the app version changes.
 */
package com.lormetix.adn.exoplayer;

import com.lormetix.adn.app.AppInfo;
import com.lormetix.adn.core.AppSession;
import com.lormetix.adn.util.DeviceInfo;
import com.lormetix.adn.util.PrefStore;

import java.util.Objects;

public abstract class ExoPlayerGate {

    /**
     * Holds the last known reason ExoPlayer is off, or NONE; it is volatile because getStatus may
     * read it from other threads.
     */
    public static volatile ExoStatus status = ExoStatus.NONE;

    public enum ExoStatus {
        NONE(0),
        SETTING_OFF(1),
        CLASS_NOT_FOUND(2),
        VERSION_MISMATCH(3),
        INIT_EXCEPTION(4),
        PLAYBACK_ERROR(5);

        public final int code;

        ExoStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Stays null until the first isAvailable call; after that only the failure handlers change it,
     * and only ever to false.
     */
    public static volatile Boolean available = null;
    public static volatile String version = "unknown";

    private static final String KEY_EXO_DISABLED = "adn_exo_disabled";
    private static final String KEY_EXO_DISABLED_SDK_VER = "adn_exo_disabled_sdk_ver";
    private static final String KEY_EXO_DISABLED_APP_VER = "adn_exo_disabled_app_ver";
    private static final String KEY_EXO_FAIL_COUNT = "adn_exo_fail_count";

    private static final String EXO_CLASS = "androidx.media3.exoplayer.ExoPlayer";
    private static final String MEDIA3_LIB = "androidx.media3.common.MediaLibraryInfo";

    private static final int DEFAULT_FAIL_LIMIT = 20;

    /**
     * Maps a persisted code back to its status; any code that no constant carries falls back to
     * PLAYBACK_ERROR.
     */
    public static ExoStatus fromCode(int code) {
        for (ExoStatus s : ExoStatus.values()) {
            if (s.getCode() == code) return s;
        }
        return ExoStatus.PLAYBACK_ERROR;
    }

    public static boolean checkEnabled() {
        if (!isSettingEnabled()) {
            status = ExoStatus.SETTING_OFF;
            return false;
        }

        // Holds the stored status code, not a count, so a stored 3 restores VERSION_MISMATCH.
        int disabledCount = readDisabledCount();
        if (disabledCount > 0) {
            status = fromCode(disabledCount);
            Objects.toString(status);
            return false;
        }

        try {
            // Passing false for initialize only checks that the class can be found, without
            // running its static initializers.
            Class.forName(EXO_CLASS, false, ExoPlayerGate.class.getClassLoader());
        } catch (Throwable t) {
            status = ExoStatus.CLASS_NOT_FOUND;
            return false;
        }

        // version is refreshed only when the class was found, so it stays "unknown" on every path
        // that returns false.
        version = readVersion();
        status = ExoStatus.NONE;
        return true;
    }

    public static boolean isSettingEnabled() {
        // ExoPlayer stays off unless remote config sets this key to exactly 1; the default of 0
        // disables it.
        return com.lormetix.adn.config.RemoteConfig.getInstance().getInt("eexop", null, 0) == 1;
    }

    public static int getFailLimit() {
        // A limit of 0 or below turns off the automatic disable in handleFailure.
        return com.lormetix.adn.config.RemoteConfig.getInstance().getInt("eefrt", null, DEFAULT_FAIL_LIMIT);
    }

    public static String describeThrowable(Throwable t) {
        if (t == null) return "null";
        String msg = t.getMessage();
        if (msg == null) return t.getClass().getSimpleName();
        return t.getClass().getSimpleName() + ": " + msg;
    }

    public static java.lang.String readVersion() {
        try {
            Class<?> info = Class.forName(MEDIA3_LIB, true, ExoPlayerGate.class.getClassLoader());
            Object version = info.getField("VERSION").get(null);
            return version != null ? version.toString() : "unknown";
        } catch (Throwable t) {
            return "unknown";
        }
    }

    public static void persistStatus(ExoStatus st) {
        try {
            // A null status is stored as PLAYBACK_ERROR, code 5; the SDK and app versions saved
            // with it let readDisabledCount expire the record after an upgrade.
            PrefStore.putInt(KEY_EXO_DISABLED, (st != null ? st : ExoStatus.PLAYBACK_ERROR).getCode());
            PrefStore.putString(KEY_EXO_DISABLED_SDK_VER, DeviceInfo.getSdkVersion());
            String appVer = readAppVersion();
            if (appVer != null) {
                PrefStore.putString(KEY_EXO_DISABLED_APP_VER, appVer);
            }
        } catch (Throwable ignored) {
        }
    }

    public static java.lang.String readAppVersion() {
        try {
            AppInfo appInfo = AppSession.getInstance().getAppInfo();
            if (appInfo == null) return null;
            String v = appInfo.getAppVersion();
            return v != null && !v.isEmpty() ? v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static int readDisabledCount() {
        try {
            int code = PrefStore.getInt(KEY_EXO_DISABLED, 0);
            if (code <= 0) return 0;

            // A stored disable only applies to the SDK version that recorded it
            String prev = PrefStore.getString(KEY_EXO_DISABLED_SDK_VER, null);
            String current = DeviceInfo.getSdkVersion();
            if (prev == null || !prev.equals(current)) {
                clearPersisted();
                return 0;
            }

            // The app version check is skipped when the current version can't be read, so in that
            // case only the SDK version gates the record.
            String currentApp = readAppVersion();
            if (currentApp != null) {
                String prevApp = PrefStore.getString(KEY_EXO_DISABLED_APP_VER, null);
                if (prevApp == null || !prevApp.equals(currentApp)) {
                    clearPersisted();
                    return 0;
                }
            }

            return code;
        } catch (Throwable ignored) {
        }
        return 0;
    }

    public static void clearPersisted() {
        try {
            PrefStore.remove(KEY_EXO_DISABLED);
            PrefStore.remove(KEY_EXO_DISABLED_SDK_VER);
            PrefStore.remove(KEY_EXO_DISABLED_APP_VER);
            // Clearing the fail count here means an SDK or app upgrade also restarts the count
            // toward the fail limit.
            PrefStore.remove(KEY_EXO_FAIL_COUNT);
        } catch (Throwable ignored) {
        }
    }

    public static int incrementFailCount() {
        try {
            // The count lives in preferences, so failures add up across launches until
            // clearPersisted runs; a failed read or write returns 0, which never reaches a
            // positive limit.
            int count = PrefStore.getInt(KEY_EXO_FAIL_COUNT, 0) + 1;
            PrefStore.putInt(KEY_EXO_FAIL_COUNT, count);
            return count;
        } catch (Throwable ignored) {
        }
        return 0;
    }

    public static boolean isAvailable() {
        // The volatile read skips the lock once a value exists, and the second null check inside
        // the lock stops checkEnabled from running twice when threads race.
        Boolean cached = available;
        if (cached != null) return cached.booleanValue();

        synchronized (ExoPlayerGate.class) {
            if (available == null) {
                available = checkEnabled();
            }
            return available.booleanValue();
        }
    }

    public static String getVersion() {
        return version;
    }

    public static ExoStatus getStatus() {
        return status;
    }

    public static void onClassNotFound(Throwable t) {
        available = false;
        status = ExoStatus.CLASS_NOT_FOUND;
        persistStatus(status);
    }

    public static void onInitException(Throwable t) {
        available = false;
        status = ExoStatus.INIT_EXCEPTION;
        persistStatus(status);
    }

    public static void handleFailure(int errorCode, Throwable cause) {
        int count = incrementFailCount();
        int limit = getFailLimit();
        describeThrowable(cause);

        // With the default limit of 20, the twentieth recorded failure disables ExoPlayer and
        // persists PLAYBACK_ERROR; each later failure rewrites the same record.
        if (limit > 0 && count >= limit) {
            available = false;
            status = ExoStatus.PLAYBACK_ERROR;
            persistStatus(status);
        }
    }
}
