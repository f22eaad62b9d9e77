/*
 * Stand-in for Firebase Remote Config. Defaults come from the xml resource given to
 * setDefaultsAsync (<defaultsMap><entry><key/><value/></entry>...). The Remote Config server is
 * the in-memory map set with setServerValues (tests only; empty by default, null when the server
 * can't be reached): fetch copies it, unless the last fetch is younger than the interval, and
 * activate makes the fetched values active. One instance per process (application). Tasks
 * complete at once; their listeners run on the main looper.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig sInstance;
    private static Object sInstanceApp;
    private static final Map<String, String> sServerValues = new HashMap<>();
    private static boolean sServerReachable = true;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched = null;
    private final Map<String, String> active = new HashMap<>();
    private long fetchTimeMillis = -1;
    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    public static synchronized FirebaseRemoteConfig getInstance() {
        Object app = currentApplication();
        // The real SDK keeps one instance per FirebaseApp; this stub instead starts a new, empty
        // instance whenever the current application object changes.
        if (sInstance == null || sInstanceApp != app) {
            sInstance = new FirebaseRemoteConfig();
            sInstanceApp = app;
        }
        return sInstance;
    }

    /**
     * What the Remote Config server holds for this app; null: unreachable (tests only). The next
     * fetch gets it.
     */
    public static void setServerValues(Map<String, String> values) {
        synchronized (sServerValues) {
            sServerValues.clear();
            sServerReachable = values != null;
            if (values != null) {
                sServerValues.putAll(values);
            }
        }
        FirebaseRemoteConfig instance = getInstance();
        synchronized (instance) {
            instance.fetched = null;
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings value) {
        // The settings argument is ignored here, while the real SDK stores it and applies its
        // fetch timeout and minimum fetch interval.
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        try {
            XmlResourceParser parser = applicationContext().getResources().getXml(resourceId);
            String key = null;
            String value = null;
            String tag = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (type == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
            parser.close();
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (fetched != null && fetchTimeMillis >= 0
                    && now - fetchTimeMillis < minimumFetchIntervalInSeconds * 1000L) {
                return Tasks.forResult(null);
            }
            synchronized (sServerValues) {
                if (!sServerReachable) {
                    lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
                    // The real SDK fails a fetch with a FirebaseRemoteConfigException subclass,
                    // not an IOException.
                    return Tasks.forException(new IOException("Remote Config server unreachable"));
                }
                fetched = new HashMap<>(sServerValues);
            }
            fetchTimeMillis = now;
            lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
        }
        return Tasks.forResult(null);
    }

    /** True when fetched values replaced different active ones. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetched.equals(active)) {
            return Tasks.forResult(false);
        }
        active.clear();
        active.putAll(fetched);
        return Tasks.forResult(true);
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        final long time = fetchTimeMillis;
        final int status = lastFetchStatus;
        return new FirebaseRemoteConfigInfo() {
            @Override
            public long getFetchTimeMillis() {
                return time;
            }

            @Override
            public int getLastFetchStatus() {
                return status;
            }
        };
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Set<String> keys = new HashSet<>(defaults.keySet());
        keys.addAll(active.keySet());
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : keys) {
            all.put(key, getValue(key));
        }
        return all;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        if (active.containsKey(key)) {
            return new Value(active.get(key), VALUE_SOURCE_REMOTE);
        }
        if (defaults.containsKey(key)) {
            return new Value(defaults.get(key), VALUE_SOURCE_DEFAULT);
        }
        return new Value("", VALUE_SOURCE_STATIC);
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    public boolean getBoolean(String key) {
        return getValue(key).asBoolean();
    }

    public double getDouble(String key) {
        return getValue(key).asDouble();
    }

    /**
     * Text that does not parse throws NumberFormatException here, as it does in getDouble; the
     * real getLong and getDouble fall back to the default value, then to 0.
     */
    public long getLong(String key) {
        return getValue(key).asLong();
    }

    private static Context applicationContext() throws Exception {
        // The real SDK gets the context from FirebaseApp, set up by a content provider.
        return (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
    }

    private static Object currentApplication() {
        try {
            return applicationContext();
        } catch (Exception e) {
            return null;
        }
    }

    private static final class Value implements FirebaseRemoteConfigValue {
        private final String value;
        private final int source;

        Value(String value, int source) {
            this.value = value;
            this.source = source;
        }

        @Override
        public String asString() {
            return value;
        }

        @Override
        public long asLong() {
            if (source == VALUE_SOURCE_STATIC) {
                return 0L;
            }
            return Long.parseLong(value.trim());
        }

        @Override
        public double asDouble() {
            if (source == VALUE_SOURCE_STATIC) {
                return 0d;
            }
            return Double.parseDouble(value.trim());
        }

        @Override
        public boolean asBoolean() {
            // Text outside the true pattern gives false here, while the real asBoolean throws
            // IllegalArgumentException unless the text matches its false pattern, such as 0, false
            // or off.
            return source != VALUE_SOURCE_STATIC && TRUE.matcher(value.trim()).matches();
        }

        @Override
        public int getSource() {
            return source;
        }
    }
}
