/*
 * Keeps up to MAX_LOGS crash log strings in a list that is mirrored to SharedPreferences as one
 * JSON array string, so the logs survive a restart. The list is loaded once when the singleton is
 * built. Each of addLog, getLog and clearLog rewrites the whole array. The list works as a queue:
 * addLog appends at the end and getLog removes from the front.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

class GNSPreference {

    private static final String PREFERENCE_FILE_NAME = "privonia_crashlogs.dat";
    private static final String KEY_LOGS = "GN_KEY_LOGS";
    private static final int MAX_LOGS = 10;

    private static GNSPreference sInstance;
    private SharedPreferences mPreferences;
    private ArrayList<String> mLogList;

    private GNSPreference(Context context) {
        this.mPreferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

        mLogList = new ArrayList<String>();
        try {
            // A missing key gives an empty string, which JSONArray rejects just as it rejects
            // malformed data. In either case the list starts empty.
            JSONArray storedLogs = new JSONArray(mPreferences.getString(KEY_LOGS, "") );
            for (int i = 0; i < storedLogs.length(); i++) {
                mLogList.add(String.valueOf(storedLogs.get(i)));
            }

        } catch (JSONException e) { }
    }

    public static synchronized GNSPreference getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GNSPreference(context);
        }
        return sInstance;
    }

    private void saveLogs() {
        JSONArray array = new JSONArray();

        Iterator iterator = mLogList.iterator();

        while(iterator.hasNext()) {
            array.put( (String)iterator.next() );
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_LOGS, String.valueOf(array));
        // commit() writes before returning, so a log kept while a crash ends the process stays.
        editor.commit();
    }

    public void addLog(String log) {
        // Null and empty logs are ignored and nothing is saved.
        if (log == null || log.equals("")) return;

        // At the cap, the oldest entry is dropped first: with 10 logs stored, adding one removes
        // index 0, so 10 remain.
        if (mLogList.size() >= MAX_LOGS) {
            mLogList.remove(0);
        }

        mLogList.add(log);
        saveLogs();
    }

    public void clearLog() {
        mLogList.clear();
        saveLogs();
    }

    /**
     * Returns null when the list is empty; otherwise removes the oldest log and saves the list
     * before returning it.
     */
    public String getLog() {
        if (mLogList.isEmpty()) {
            return null;
        }

        String log = mLogList.get(0);
        mLogList.remove(0);
        saveLogs();
        return log;
    }

    public int getLogCount() {
        return mLogList.size();
    }

    /**
     * Each log followed by a newline, or an empty string when no logs are stored.
     */
    public String showLogs() {
        StringBuilder result = new StringBuilder();

        Iterator iterator = mLogList.iterator();

        while (iterator.hasNext()) {
            result.append((String)iterator.next()).append("\n");
        }

        return result.toString();
    }
}
