/*
 * Downloads a video over HTTPS on a background HandlerThread, streams it into the disk cache keyed
 * by its URL, and reports the outcome to a listener through a UI handler. Callers set the URL,
 * listener and UI handler, then call run(). run() posts one task that opens the connection and
 * checks the advertised length. A body over a fixed cap fails; one larger than the cache's maximum
 * size gets onNotPreload; otherwise the stream is written to the cache. The task quits its looper
 * when done, so each thread lives for one download.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.cache.GNSCacheService;
import jp.co.privonia.gnadsdk.internal.util.SslConnect;

public class GNSMediaDownloader implements Runnable {
    private String TAG = "GNSMediaDownloader";

    /**
     * Hard cap on the advertised body length: 30 * 1024 * 1024 = 31,457,280 bytes, so a 40 MB
     * response (41,943,040 bytes) is reported as failed with code 21011 before the body is cached.
     */
    private static final int MAX_VIDEO_SIZE = 30 * 1024 * 1024;

    private Context mContext;
    private String mUrl = "";
    private Handler mUiHandler;
    private GNSMediaDownloaderListener mListener;
    private final GNAdLogger log = GNAdLogger.getInstance();

    private Handler mHandler;

    /**
     * Each run() starts its own HandlerThread, so network and disk work stays off the caller's
     * thread. An instance that is never run starts no thread.
     */
    public GNSMediaDownloader(final Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        // A new thread per run() call, so each run gets its own looper, which the posted task
        // quits in its finally block.
        HandlerThread handlerThread = new HandlerThread("GNSMediaDownloader");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        if (null != mHandler) {
            mHandler.post(new Runnable() {
                /* バックグランドで実行する関数 */
                @Override
                public void run() {
                    if (mUrl == null) {
                        log.debug_e(TAG, "doInBackground mUrl is NULL");
                    }
                    // Read after the finally block to decide whether onDownloadSuccess is posted;
                    // each branch that posts a failure or onNotPreload clears it first.
                    boolean downloadSuccess = false;
                    InputStream videoInputStream = null;
                    HttpsURLConnection connection = null;
                    try {
                        downloadSuccess = true;
                        URL mUrlString = new URL(mUrl);
                        // The connection is wrapped for Firebase Performance Monitoring before the
                        // cast, so a URL whose connection is not HTTPS, such as plain http, throws
                        // ClassCastException and is reported as failure 21001.
                        connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(mUrlString.openConnection());
                        // For one fixed host prefix, the connection is replaced by the one
                        // SslConnect.getDevConnect returns before the response is read.
                        if (mUrl.startsWith("https://other.adsdk.example")) {
                            connection = SslConnect.getDevConnect(connection);
                        }
                        // ダウンロードデータのサイズを取得
                        videoInputStream = connection.getInputStream();
                        // getContentLength returns -1 when the server sends no length or it does
                        // not fit in an int, and -1 passes both size checks below, so such a body
                        // goes straight to the cache write.
                        int fileSize = connection.getContentLength();
                        log.debug_i(TAG,
                                String.format("videosize= (%d bytes).", fileSize));

                        if (fileSize > MAX_VIDEO_SIZE) {
                            log.debug_e(
                                    TAG,
                                    String.format(
                                            "MediaDownloader encountered video larger than maxVideoSize. (%d bytes / %d maximum).",
                                            fileSize, MAX_VIDEO_SIZE));
                            downloadSuccess = false;
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        GNSException exception = new GNSException(21011);
                                        mListener.onDownloadFailed(exception);
                                    }
                                }
                            });
                            // Returning inside try still runs finally, which closes the stream,
                            // disconnects and quits the looper, and the success post after finally
                            // is never reached.
                            return;
                        }

                        // A body under the 30 MB cap but larger than the cache is not treated as
                        // an error: the listener gets onNotPreload instead of onDownloadFailed.
                        long diskMaxSize = GNSCacheService.getMaxSize();
                        log.debug_i(TAG,
                                String.format("cachesize= (%d bytes).", diskMaxSize));
                        if (fileSize > diskMaxSize) {
                            log.debug_e(
                                    TAG,
                                    String.format(
                                            "MediaDownloader encountered video larger than cacheSize. (%d bytes / %d maximum).",
                                            fileSize, diskMaxSize));
                            downloadSuccess = false;
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onNotPreload();
                                    }
                                }
                            });
                            return;
                        }


                        // ダウンロードしたデータをそのままDiskに保存
                        BufferedInputStream urlInputStream = new BufferedInputStream(
                                connection.getInputStream());

                        // The URL is the cache key; the boolean result is only logged and does not
                        // change downloadSuccess.
                        boolean diskPutResult = GNSCacheService
                                .putToDiskCache(mUrl,
                                        urlInputStream);

                        log.debug_i(TAG, "doInBackground diskPutResult=" + diskPutResult);
                    } catch (MalformedURLException e1) {
                        downloadSuccess = false;
                        loggingException(e1);
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    GNSException exception = new GNSException(21001);
                                    mListener.onDownloadFailed(exception);
                                }
                            }
                        });
                    } catch (IOException e) {
                        // Covers connection, response and read failures; like a malformed URL it
                        // is reported with code 21001.
                        downloadSuccess = false;
                        loggingException(e);
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                GNSException exception = new GNSException(21001);
                                if (mListener != null) {
                                    mListener.onDownloadFailed(exception);
                                }
                            }
                        });
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        downloadSuccess = false;
                        loggingException(e);
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    GNSException exception = new GNSException(21001);
                                    mListener.onDownloadFailed(exception);
                                }
                            }
                        });
                    } finally {
                        // An IOException on close clears downloadSuccess, so even a completed
                        // cache write then ends in onDownloadFailed instead of success.
                        if (null != videoInputStream) {
                            try {
                                videoInputStream.close();
                            } catch (IOException e) {
                                downloadSuccess = false;
                                loggingException(e);
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mListener != null) {
                                            GNSException exception = new GNSException(21001);
                                            mListener.onDownloadFailed(exception);
                                        }
                                    }
                                });
                            }
                        }
                        if (null != connection) {
                            connection.disconnect();
                        }
                        // quitSafely lets this task finish, including the success post below,
                        // which goes to the UI handler rather than this looper, and then ends the
                        // thread started in run().
                        mHandler.getLooper().quitSafely();
                    }
                    if (downloadSuccess) {
                        log.debug_i(TAG, "downloadSuccess");
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.onDownloadSuccess();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Read by the posted task when it executes, so it should be set before run(); a value new URL
     * cannot parse ends in onDownloadFailed with code 21001.
     */
    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public void setListener(GNSMediaDownloaderListener listener) {
        mListener = listener;
    }

    /**
     * Every callback is posted through this handler without a null check, so it must be set before
     * run().
     */
    public void setUiHandler(Handler mUiHandler) {
        this.mUiHandler = mUiHandler;
    }

    /**
     * Logs cause, message and each stack frame as separate error lines, skipping cause and message
     * when they are null.
     */
    private void loggingException(Exception e) {
        if(e.getCause() != null) {
            log.debug_e(TAG, "Error Causee: " + e.getCause());
        }
        if(e.getMessage() != null) {
            log.debug_e(TAG, "Error Msg: " + e.getMessage());
        }
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        for (StackTraceElement item : stackTraceElements) {
            log.debug_e(TAG, item.toString());
        }
    }
}
