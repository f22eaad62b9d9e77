/*
 * Downloads one image over HTTPS on a background thread shared by all instances and shows it in an
 * ImageView. The caller sets the URL, the ImageView, a UI handler and a listener, then calls
 * run(), which only queues the download on the background looper. The result is handed to the UI
 * handler, which sets the bitmap if the view still exists. The listener is then called back on the
 * background thread with either success or a GNSException. If no UI handler was set, the download
 * still happens, but nothing is shown and the listener is never called.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.util.SslConnect;

/**
 * 画像データ取得、ダウンロード時に使用
 */
public class GNSImageRequestTask implements Runnable {

    private String TAG = "GNSImageRequestTask";

    /**
     * Handler for the thread that owns the ImageView. When it is null, the downloaded bitmap is
     * dropped and no listener callback is made.
     */
    private Handler mUiHandler;
    /**
     * Runs on the single shared HandlerThread, so downloads and listener callbacks run one at a
     * time, and a slow download delays the ones queued after it.
     */
    private Handler mHandler;
    private String mUrl = "";
    private GNAdLogger log = GNAdLogger.getInstance();
    /**
     * Held weakly so a pending download does not keep the view alive. If the view is collected,
     * the bitmap is only logged as not shown.
     */
    private WeakReference<ImageView> imageViewReference;
    private GNSImageRequestTaskListener mListener;
    private static HandlerThread sThread;

    /**
     * All instances share one background looper, and every download runs there. The context
     * is not kept.
     */
    public GNSImageRequestTask(Context context)
    {
        // The class lock makes sure that constructors running at the same time create only one
        // thread.
        synchronized (GNSImageRequestTask.class) {
            if (sThread == null) {
                sThread = new HandlerThread("GNSImageRequestTask");
                sThread.start();
            }
        }
        // HandlerThread.getLooper blocks until the started thread has prepared its looper.
        mHandler = new Handler(sThread.getLooper());
    }

    public void run()
    {
        if(mHandler != null) {
            // run() returns at once, and the fields are read when the queued job executes, so
            // every setter must be called before run().
            mHandler.post( new Runnable() {

                // 画像のダウンロード
                private Bitmap downloadBitmap(String url) {
                    HttpsURLConnection httpsUrlConnection = null;
                    try {
                        URL urlConn = new URL(url);
                        // The connection is wrapped for Firebase Performance monitoring. The cast
                        // means a plain http URL throws ClassCastException, which the catch below
                        // turns into a null result.
                        httpsUrlConnection = (HttpsURLConnection)FirebasePerfUrlConnection.instrument(urlConn.openConnection());
                        if(url.startsWith("https://other.example")) {
                            httpsUrlConnection = SslConnect.getDevConnect(httpsUrlConnection);
                        }

                        // Any status other than 200 falls through to a null result. decodeStream
                        // also returns null when the data is not a decodable image.
                        if(httpsUrlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK){
                            InputStream in = httpsUrlConnection.getInputStream();
                            if(in != null) {
                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                log.debug_i(TAG, "BitmapFactory.decodeStream url="+url);
                                return bitmap;
                            }
                        }
                    } catch (Exception e) {
                        log.debug_e( TAG, "URL_CONNECTION_ERROR " + e.toString() );
                        log.e(TAG, "Error downloading image from " + url);
                    } finally {
                        // A finally block runs even after the return above, so the connection is
                        // disconnected once decoding has finished.
                        if(httpsUrlConnection != null) {
                            httpsUrlConnection.disconnect();
                        }
                    }
                    return null;
                }

                public void run(){
                    Bitmap bitmap = null;
                    if( mUrl == null ) {
                        log.debug_e( TAG, "doInBackground mUrl is NULL");
                    } else {
                        bitmap = downloadBitmap(mUrl);
                    }

                    if(mUiHandler != null) {
                        // A final copy is needed so the anonymous Runnable can capture the bitmap.
                        final Bitmap bp = bitmap;
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (imageViewReference != null) {
                                    ImageView imageView = imageViewReference.get();
                                    if (imageView != null) {
                                        if (bp != null) {
                                            imageView.setImageBitmap(bp);
                                            log.debug_i(TAG, "onPostExecute setImageBitmap");
                                        } else {
                                            log.debug_e(TAG, "onPostExecute bitmap is NULL");
                                        }
                                    } else {
                                        log.debug_e(TAG, "onPostExecute imageView is NULL");
                                    }
                                } else {
                                    log.debug_e(TAG, "onPostExecute imageViewReference is NULL");
                                }
                                // Success depends only on whether a bitmap was decoded, so a
                                // bitmap whose view was already collected still reports success.
                                if (bp != null) {
                                    log.debug_i(TAG, "downloadSuccess");
                                    // The callback goes back to the background thread, so listener
                                    // code must not touch views directly.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mListener != null) {
                                                mListener.onDownloadSuccess();
                                            }
                                        }
                                    });
                                } else {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            log.debug_i(TAG, "downloadFailed");
                                            if (mListener != null) {
                                                // Every failure cause (null URL, HTTP error, decode
                                                // failure, exception) reports this same code.
                                                GNSException e = new GNSException(9001);
                                                mListener.onDownloadFailed(e);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            } );
        }
    }

    public void setImageView(ImageView imageView)
    {
        // Each call replaces the earlier reference, so only the last view set receives the image.
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    public void setListener(GNSImageRequestTaskListener listener) {
        mListener = listener;
    }

    public void setUiHandler(Handler handler)
    {
        mUiHandler = handler;
    }

    public void setUrl(String url)
    {
        mUrl = url;
    }

}
