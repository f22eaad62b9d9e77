/*
 * Sends a GET to each URL in a list for a named tracking event on a background HandlerThread and
 * reports each result to a listener through a UI handler. The constructor starts the worker thread
 * and reads the stored user agent. The caller then sets the UI handler, listener and name and
 * calls run(), which posts one task that walks the list in order. That task quits its looper when
 * done, so an instance serves a single run.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

public class GNSTrackingRequest implements Runnable {
    private static  final  String TAG = "GNSTrackingRequest";
    /**
     * Seconds, multiplied by 1000 because setReadTimeout takes milliseconds: 2 * 1000 = 2000 ms.
     */
    private static final int TIMEOUT = 2;
    private static final int RETRY = 5;
    private final GNAdLogger log;
    private GNSTrackingRequestListener mListener;
    private Context mContext;
    private Handler mHandler;
    private Handler mUiHandler;
    private ArrayList<String> mUrls;
    private String mUserAgent;
    private String mName;

    public GNSTrackingRequest(Context context) {
        mContext = context;
        log = GNAdLogger.getInstance();
        // Read once here; when it is null, no User-Agent is set on the requests.
        mUserAgent = GNSPrefUtil.getUserAgent(mContext);
        mUrls = new ArrayList<>();
        // The worker thread starts as soon as the object is built; the task posted by run() quits
        // its looper at the end.
        HandlerThread handlerThread = new HandlerThread("GNSTrackingRequest");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    public void setUiHandler(Handler handler) {
        mUiHandler = handler;
    }

    public void setListener(GNSTrackingRequestListener listener) {
        this.mListener = listener;
    }

    public void setUrls(ArrayList<String> urls) {
    }

    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public void run() {
        if (null != mHandler) {
            mHandler.post(new Runnable() {
                /* バックグランドで実行する関数 */
                @Override
                public void run() {
                    try {
                        log.debug_i(TAG, "tracking-event [" + mName + "] UserAgent=" + mUserAgent);
                        ArrayList<String> urls = mUrls;
                        // URLs are requested strictly one after another, and onLoadSuccess is
                        // posted once per URL that answers 200, so three successful URLs give
                        // three callbacks.
                        for (String urlStr : urls) {
                            log.debug_i(TAG, "tracking-event [" + mName + "] url=" + urlStr);
                            GNSHttpConnection connection = new GNSHttpConnection();
                            connection.setUrl(urlStr);
                            connection.setReadTimeout(TIMEOUT * 1000);
                            connection.setRetry(RETRY);
                            String userAgent = mUserAgent;
                            if(userAgent != null) {
                                connection.setUserAgent(userAgent);
                            }
                            connection.execGet();
                            // Any status other than 200 throws and leaves the loop: for [a, b, c]
                            // with b answering 404, a reports success, c is never requested, and
                            // one onLoadFailed follows.
                            if (200 != connection.getStatusCode()) { // Success Check
                                log.debug_e(TAG, "tracking-event [" + mName + "] url=" + urlStr + " status_code=" + connection.getStatusCode());
                                throw new GNSException(1011);
                            }
                            log.debug_i(TAG, "tracking-event [" + mName + "] response ok url=" + urlStr);
                            // mUiHandler must be set before run(); the listener is checked at
                            // delivery time, so clearing it afterwards drops pending callbacks.
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onLoadSuccess();
                                    }
                                }
                            });
                        }
                    } catch (GNSException e) {
                        // Both catch branches give the listener the same code 20021; the code that
                        // was thrown appears only in the log.
                        log.debug_e(TAG, "execUrl GNSException occurred. Err:" + e.getCode() + " " + e.getMessage());
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    GNSException exception = new GNSException(20021);
                                    mListener.onLoadFailed(exception);
                                }
                            }
                        });
                    } catch (Exception e) {
                        log.debug_e(TAG, "execUrl exception occurred. :" + e.getMessage());
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    GNSException exception = new GNSException(20021);
                                    mListener.onLoadFailed(exception);
                                }
                            }
                        });
                    } finally {
                        // Runs on every path, so the thread ends after one pass over the list and
                        // later posts to this handler are not executed.
                        mHandler.getLooper().quitSafely();
                    }
                }
            });
        }
    }
}
