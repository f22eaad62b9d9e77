/*
 * Sends crash logs to a log server and, once per process, resends logs kept from earlier runs. The
 * constructor starts a background thread only when the preference store holds logs and crash
 * reporting is enabled. That thread takes the oldest stored log, passes it to
 * sendCrashLogToServer, and repeats. Each send runs a GNSConnectionTask on its own threads, and
 * that task's callback decides what happens to the log: a 200 or 400 reply drops it, and any other
 * status puts it back in the store and sets breakflag, which ends the resend loop. The loop and
 * these callbacks share failures and breakflag, so both are volatile.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;

class GNSConnectionManager {

    private Runnable sendCrashLogFromPreferenceToServer;
    private static GNSConnectionManager sInstance;
    private GNAdLogger mLogger;
    private GNSPreference mStoredLogs;

    /**
     * Counts 400 replies for the life of the manager. Nothing here resets it, so once it reaches
     * FAILURE_LIMIT every later check in the loop stops sending.
     */
    private volatile int failures = 0;
    private volatile boolean breakflag = false;
    final int FAILURE_LIMIT = 5;
    final int INTERVAL_MS = 5000;


    private static final String TAG = "GNSConnectionManager";
    private static final String DESTINATION_URL = "https://sdklog.adsdk.example/androidCrashReport";
    private static final String TEST_DESTINATION_URL = "https://sdklog-test.adsdk.example/androidCrashReport";


    private GNSEnv mGnsEnv;

    private GNSConnectionManager(Context context) {
        sendCrashLogFromPreferenceToServer = new Runnable() {
            public void run() {
                breakflag = false;

                while (mStoredLogs.getLogCount() > 0) {

                    if (failures >= FAILURE_LIMIT || breakflag) {
                        break;
                    }

                    try {
                        // Waits INTERVAL_MS before every send, the first one included, which also
                        // gives the previous task's callback time to set breakflag or failures. An
                        // interrupt cuts the wait short and the send goes ahead.
                        TimeUnit.MILLISECONDS.sleep(INTERVAL_MS);
                    } catch (InterruptedException e) {
                    }

                    // getLog removes the oldest log and saves the store before the send starts. A
                    // log whose send fails is appended again at the end, not left at the head.
                    final String log = mStoredLogs.getLog();
                    sendCrashLogToServer(log);
                }

            }
        };

        mGnsEnv = GNSEnv.getInstance();

        mGnsEnv.setManifestMetaData(context);
        mLogger = GNAdLogger.getInstance();
        mStoredLogs = GNSPreference.getInstance(context);
        mLogger.debug(TAG, "StoredLogs=" + mStoredLogs.getLogCount());
        mLogger.debug(TAG, "GnsEnv=" + mGnsEnv.getCrashReportingEnabled());

        if (mStoredLogs.getLogCount() > 0 && mGnsEnv.getCrashReportingEnabled()) {
            mLogger.debug(TAG, "thread start");
            Thread serverThread = new Thread(sendCrashLogFromPreferenceToServer);
            serverThread.start();
        }
    }

    public static synchronized GNSConnectionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GNSConnectionManager(context);
        }
        return sInstance;
    }

    public GNSConnectionTask sendCrashLogToServer(final String log) {
        try {
            final GNSConnectionTask task = new GNSConnectionTask();

            task.setLogString(log);
            // The system property "gnadsdk.crashlog.url" points reports at another log server.
            if (mGnsEnv.getCrashReportingTestMode()) {
                task.setDestinationUrl(System.getProperty("gnadsdk.crashlog.url", TEST_DESTINATION_URL));
            } else {
                task.setDestinationUrl(System.getProperty("gnadsdk.crashlog.url", DESTINATION_URL));
            }

            task.ThreadWithCallback(new GNSConnectionTask.CallbackInterface() {

                public void callback() {
                    int responseCode = task.getStatus();
                    mLogger.debug(TAG, "callback responseCode=" + responseCode);

                    // A 200 or a 400 ends the log's life and it is not stored again, but a 400
                    // also counts towards FAILURE_LIMIT. Any other code reaches the re-store
                    // below, including -1 when the connection failed.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            breakflag = true;
                            return;
                        }

                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            synchronized (GNSConnectionManager.this) {
                                failures++;
                            }
                        }

                        return;
                    }

                    // Keep the log for a later retry and stop sending the stored logs
                    mStoredLogs.addLog(log);
                    breakflag = true;
                }
            }
            );

            // The new thread only posts the request to the task's handler thread, so this method
            // returns before any reply arrives. Callers that need the outcome must join the
            // returned task.
            Thread thread = new Thread(task);
            thread.start();
            return task;
        } catch (Exception e) {
            mLogger.e(TAG, "ignore=" +e.getMessage());
            // Null tells the caller that nothing was started, and this log is not kept.
            return null;
        }
    }
}
