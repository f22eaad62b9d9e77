/*
 * Catches uncaught exceptions for the whole process, turns those whose stack trace points into the
 * SDK into a JSON crash log, and sends that log before passing the crash to the previous default
 * handler. startCrashReporting builds the singleton and installs ExceptionReportingHandler as the
 * default handler. Building the singleton also creates the GNSConnectionManager, which may start
 * the resend of stored logs. The constructor fetches the advertising ID and the user agent
 * asynchronously into mAaid and mUa, and generateCrashLog reads them as they stand at crash time.
 * The handler blocks the crashing thread for up to SEND_WAIT_MS while the send finishes.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSTermUtil;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GNSCrashReporter {

    private static GNSCrashReporter mInstance;
    private static final String TAG = "GNSCrashReporter";
    private static final String OS = "Android";
    private WeakReference<Context> mContext;
    private GNSEnv mGnsEnv;
    private static final String API_VER = "1.0.1";
    private static final int SEND_WAIT_MS = 10000;
    private GNAdLogger mLogger;
    private GNSConnectionManager mManager;
    private ExceptionReportingHandler mHandler;
    /**
     * Both stay empty until their fetch finishes. A crash before that reports an empty user_agent
     * and no aaid.
     */
    private String mAaid = "";
    private String mUa = "";

    private GNSCrashReporter(Context context) {

        mContext = new WeakReference<Context>(context);
        mLogger = GNAdLogger.getInstance();
        mLogger.setManifestMetaData(context);
        mGnsEnv = GNSEnv.getInstance();
        mGnsEnv.setManifestMetaData(context);
        // The handler is built before any registration, so the default handler it saves is the one
        // that was in place before this reporter, never the handler itself.
        mHandler = new ExceptionReportingHandler();
        mManager = GNSConnectionManager.getInstance(context);

        Thread aaidthread = new Thread(getGaidTask);
        aaidthread.start();

        Handler uimain = new Handler(mContext.get().getMainLooper());
        // The user agent is read on the main looper. When the constructor itself runs on the main
        // thread, this post runs only after the constructor returns.
        uimain.post(new Runnable() {
            @Override
            public void run() {
                if (mContext == null) {
                    return;
                }

                mUa = GNUtil.getUA(mContext.get());
            }
        });

    }

    public static synchronized GNSCrashReporter getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GNSCrashReporter(context);
        }
        return mInstance;
    }

    private String generateCrashLog(Throwable thrown) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        thrown.printStackTrace(printWriter);
        String errmes = stringWriter.toString();
        // crash_name holds the cause, not the thrown exception. With no cause it is set to JSON
        // null, so the key is still present.
        Object errname = (thrown.getCause() == null) ? JSONObject.NULL : thrown.getCause();
        String errdetails = thrown.getMessage();
        Date date = new Date();
        // Local time with milliseconds and a numeric zone offset.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
        String current_time = dateFormat.format(date);

        try {
            Context cont = mContext.get();
            JSONObject jsonObject = new JSONObject();
            // In Android's org.json, putting a null value removes the key, so an exception without
            // a message produces no crash_detail.
            jsonObject
                    .put("api_ver", API_VER)
                    .put("os", OS)
                    .put("sdk_ver", "8.9.0")
                    .put("crash_name", errname)
                    .put("crash_detail", errdetails)
                    .put("log", errmes)
                    .put("app_name", GNSTermUtil.getApnm(cont))
                    .put("package_name", GNSTermUtil.getPkgnm(cont))
                    .put("user_agent", mUa)
                    .put("model", Build.DEVICE + " " + Build.MODEL)
                    .put("crash_time", current_time);
            if (!mAaid.equals("")) {
                jsonObject.put("aaid", mAaid);
            }

            String result = jsonObject.toString();
            // The indented form is only for the debug log; the compact result is what gets sent.
            mLogger.debug(TAG, "Created crash log:\n" + jsonObject.toString(4));

            return result;
        } catch (JSONException e) {
            // A null return makes the handler skip reporting and go straight to the default
            // handler.
            return null;
        }
    }

    private Runnable getGaidTask = new Runnable() {
        @Override
        public void run() {
            if (mContext != null) {
                // With limited ad tracking the ID is cleared, so generateCrashLog leaves out aaid.
                if ( GNSPrefUtil.getGaidIsLimitTracking( mContext.get() ) ) {
                    mAaid = "";
                } else {
                    mAaid = GNSPrefUtil.getGaid(mContext.get());
                }
            }
        }
    };

    public class ExceptionReportingHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultHandler;
        /**
         * Set by the first crash and never cleared. Any later uncaught exception, including one
         * thrown while a crash is being reported, goes straight to the saved default handler.
         */
        private boolean caughtException = false;

        ExceptionReportingHandler() {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable thrown) {

            if (caughtException) {
                mLogger.debug(TAG, "crash caused by handler, ignoring");
                defaultHandler.uncaughtException(thread, thrown);
                return;
            }
            mLogger.debug(TAG, "crash detected.");
            caughtException = true;

            if (!mGnsEnv.getCrashReportingEnabled()) {
                defaultHandler.uncaughtException(thread, thrown);
                return;
            }
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            thrown.printStackTrace(printWriter);
            String errmes = stringWriter.toString();
            // Only traces that mention jp.co.privonia and do not mention Unity or unity are
            // reported.
            if (!errmes.contains("jp.co.privonia")
                    || errmes.contains("Unity") || errmes.contains("unity")) {
                mLogger.debug(TAG, "Crash suspected not to be caused by GNAdSDK, ignoring crash");
                defaultHandler.uncaughtException(thread, thrown);
                return;
            }

            String log = generateCrashLog(thrown);
            if (log == null) {
                mLogger.debug(TAG, "Error while generating log, calling default exception handler");
                defaultHandler.uncaughtException(thread, thrown);
                return;
            }

            // Sending runs on other threads. The default handler may end the process, so it is
            // called only once the send is done (a failed send keeps the log for the next start),
            // or after SEND_WAIT_MS.
            GNSConnectionTask task = mManager.sendCrashLogToServer(log);
            try {
                // task is null when the send could not be started, and then the default handler
                // runs at once.
                if (task != null) {
                    task.join(SEND_WAIT_MS);
                }
            } catch (InterruptedException e) {
            }
            mLogger.debug(TAG, "Calling default uncaught exception handler");
            defaultHandler.uncaughtException(thread, thrown);
        }
    }

    private void registerExceptionHandler() {
        // Replaces the default handler for the whole process. Calling this again installs the same
        // handler, whose saved default stays the one captured at construction.
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

    public static void startCrashReporting(Context context) {
        // Only the context passed on the first call is used, because it builds the singleton.
        getInstance(context).registerExceptionHandler();
    }
}
