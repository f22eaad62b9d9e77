/*
 * Fetches the install referrer from the Play Install Referrer service, turns it into a network and
 * campaign pair, stores that pair in a preferences file and hands it to a listener. fetch first
 * answers from the stored pair if an earlier read succeeded. Otherwise a static flag checked under
 * LOCK lets only one connection start per process. The setup callback moves the read onto a
 * single-thread worker, which reads, closes the connection and then shuts itself down. A separate
 * preference flag records whether AppsFlyer attribution is final, and it is read and written
 * independently of the referrer.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public final class InstallReferrerMgr {
    private static final String TAG = "InstallRef";
    private static final String PREF_NAME = "ToolsSDKAttributionPrefsFile";
    private static final String KEY_REF_NETWORK = "ref_network";
    private static final String KEY_REF_CAMPAIGN = "ref_campaign";
    private static final String KEY_APPSFLYER_FINAL = "appsflyer_attribution_final";
    private static final String KEY_READ_DONE = "install_referrer_read_done";

    private static final Object LOCK = new Object();
    /**
     * Set by the first uncached fetch and not cleared in this class, so later uncached calls in
     * the same process return without calling their listener.
     */
    private static boolean mFetchStarted = false;

    private InstallReferrerMgr() {}

    public interface AttributionListener {
        void onAttributionAvailable(AttributionParser.AttributionPair pair);
    }

    public static void fetch(Context context, final AttributionListener listener) {
        ToolsLogUtils.i(TAG, "fetch");
        final Context appContext = context.getApplicationContext();
        // KEY_READ_DONE is set only after a non-empty referrer was parsed and stored, so the
        // "unknown" defaults below apply only if those string keys are absent.
        boolean hasDone = FunctionMgr.getBooleanFromPrefs(PREF_NAME, KEY_READ_DONE, false);
        if (hasDone) {
            ToolsLogUtils.d(TAG, "fetch use cached install referrer attribution");
            AttributionParser.AttributionPair pair = new AttributionParser.AttributionPair(
                    FunctionMgr.getStringFromPrefs(PREF_NAME, KEY_REF_NETWORK, "unknown"),
                    FunctionMgr.getStringFromPrefs(PREF_NAME, KEY_REF_CAMPAIGN, "unknown"));
            // The cached path calls the listener synchronously on the caller's thread, unlike a
            // fresh read, which calls it on the worker thread.
            listener.onAttributionAvailable(pair);
            return;
        }
        // The check and the set share the lock, so two threads calling fetch at once cannot both
        // start a connection.
        synchronized (LOCK) {
            if (mFetchStarted) {
                ToolsLogUtils.d(TAG, "fetch skipped because request already started");
                return;
            }
            mFetchStarted = true;
        }
        // Each uncached fetch gets a fresh worker, and executeInBackground shuts it down after its
        // first task, so the worker serves a single runnable.
        final ExecutorService worker = newBackgroundExecutor();
        InstallReferrerClient client = null;
        try {
            client = InstallReferrerClient.newBuilder(appContext).build();
            // A final copy, so the anonymous listener can capture the client.
            final InstallReferrerClient connectedClient = client;
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(final int responseCode) {
                    // The referrer is read on the worker, which shuts itself down afterwards.
                    executeInBackground(worker, "setup", new Runnable() {
                        @Override
                        public void run() {
                            InstallReferrerMgr.onResponse(connectedClient, listener, responseCode);
                            InstallReferrerMgr.closeConnection(connectedClient);
                        }
                    });
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Ends the connection on the callback thread and attempts no read.
                    InstallReferrerMgr.closeConnection(connectedClient);
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("start install referrer connection failed: "), TAG);
            // client is still null if build() threw, and endConnection then returns at once;
            // routing this through the worker also shuts the worker down.
            final InstallReferrerClient failedClient = client;
            executeInBackground(worker, "start-failure", new Runnable() {
                @Override
                public void run() {
                    endConnection(failedClient);
                }
            });
        }
    }

    public static boolean isAppsFlyerAttributionFinal() {
        return FunctionMgr.getBooleanFromPrefs(PREF_NAME, KEY_APPSFLYER_FINAL, false);
    }

    public static void onAppsFlyerAttributionFinal() {
        FunctionMgr.setBooleanInPrefs(PREF_NAME, KEY_APPSFLYER_FINAL, true);
    }

    /**
     * The stored referrer pair once a read has succeeded, else null.
     */
    public static AttributionParser.AttributionPair getReferrerAttribution() {
        // Returns null rather than an "unknown" pair, so callers can tell that no read has
        // succeeded yet.
        if (!FunctionMgr.getBooleanFromPrefs(PREF_NAME, KEY_READ_DONE, false)) {
            return null;
        }
        return new AttributionParser.AttributionPair(
                FunctionMgr.getStringFromPrefs(PREF_NAME, KEY_REF_NETWORK, "unknown"),
                FunctionMgr.getStringFromPrefs(PREF_NAME, KEY_REF_CAMPAIGN, "unknown"));
    }

    static void onResponse(InstallReferrerClient client, AttributionListener listener, int responseCode) {
        handleResponse(client, listener, responseCode);
    }

    static void closeConnection(InstallReferrerClient client) {
        endConnection(client);
    }

    public static ExecutorService newBackgroundExecutor() {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "Tools-InstallReferrer");
            }
        });
    }

    private static void handleResponse(InstallReferrerClient client, final AttributionListener listener, int responseCode) {
        ToolsLogUtils.i(TAG, "handleResponse responseCode=" + responseCode);
        // Any code other than OK returns without calling the listener and without setting the done
        // flag, so a fetch in a later process can try again.
        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
            ToolsLogUtils.w(TAG, "install referrer unavailable, responseCode=" + responseCode);
            return;
        }
        try {
            ReferrerDetails details = client.getInstallReferrer();
            String referrer = details == null ? null : details.getInstallReferrer();
            if (AttributionParser.isEmpty(referrer)) {
                ToolsLogUtils.w(TAG, "install referrer response is empty");
                return;
            }
            final AttributionParser.AttributionPair pair = AttributionParser.parseReferrerAttribution(referrer);
            FunctionMgr.setStringInPrefs(PREF_NAME, KEY_REF_NETWORK, pair.network);
            FunctionMgr.setStringInPrefs(PREF_NAME, KEY_REF_CAMPAIGN, pair.campaign);
            // The done flag is written last, after both strings.
            FunctionMgr.setBooleanInPrefs(PREF_NAME, KEY_READ_DONE, true);
            ToolsLogUtils.d(TAG, "install referrer parsed network=" + pair.network + ", campaign=" + pair.campaign);
            // The listener runs on the worker thread, and an exception it throws is caught below
            // and logged as a read failure.
            listener.onAttributionAvailable(pair);
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("read install referrer failed: "), TAG);
        }
    }

    /**
     * Wraps the runnable so any exception is logged with the operation name and the worker is shut
     * down in finally, whether the task succeeded or failed. A submit to a worker that is already
     * shut down is rejected and only logged.
     */
    public static void executeInBackground(final ExecutorService worker, final String operation, final Runnable runnable) {
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        ToolsLogUtils.e(TAG, "install referrer " + operation + " failed: " + e.getMessage());
                    } finally {
                        // Shutting down lets the single worker thread end once this task returns.
                        worker.shutdown();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            ToolsLogUtils.w(TAG, "install referrer " + operation + " skipped because worker is closed");
        }
    }

    private static void endConnection(InstallReferrerClient client) {
        // client is null when the builder threw in fetch.
        if (client == null) {
            return;
        }
        try {
            ToolsLogUtils.i(TAG, "endConnection");
            // Exceptions from ending the connection are logged and swallowed, so closing never
            // throws into the caller.
            client.endConnection();
        } catch (Exception e) {
            ToolsLogUtils.w(TAG, "end install referrer connection failed: " + e.getMessage());
        }
    }
}
