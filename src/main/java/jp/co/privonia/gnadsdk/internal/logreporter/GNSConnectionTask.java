/*
 * Posts one log string as the body of a JSON POST request to one https URL and reports the HTTP
 * status through a callback. Each task starts its own HandlerThread in the constructor, and run,
 * from whatever thread calls it, only posts the request to that thread. The request sets the
 * status, calls the callback and then quits the looper, which ends the handler thread so that join
 * returns. The URL, the log and the callback must all be set before run.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.privonia.gnadsdk.internal.util.SslConnect;

public class GNSConnectionTask implements Runnable {
    private String logString;
    private String destinationUrl;
    private CallbackInterface mCallback;
    private Handler mHandler;
    /**
     * -1 stands for no response code. It stays -1 when the request throws or is skipped.
     */
    private int mStatus = -1;


    public GNSConnectionTask() {
        HandlerThread handlerThread = new HandlerThread("GNSConnectionTask");
        handlerThread.start();

        mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Must be called before run, because both the success path and the failure path call the
     * callback with no null check.
     */
    public void ThreadWithCallback(CallbackInterface callback) {
        mCallback = callback;
    }

    public interface CallbackInterface {
        void callback();
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public String getLogString() {
        return logString;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Waits until the request and its callback are done, or millis have passed.
     */
    public void join(long millis) throws InterruptedException {
        mHandler.getLooper().getThread().join(millis);
    }

    @Override
    public void run() {
        if (mHandler != null) {
            mHandler.post(
                    new Runnable() {
                        public void run() {
                            mStatus = -1;
                            // An empty URL or an empty log ends the handler thread without a
                            // callback, so a caller waiting in join goes on with status -1.
                            if (destinationUrl.equals("") || logString.equals("")) {
                                mHandler.getLooper().quit();
                                return;
                            }
                            try {
                                // The cast needs an https URL. Any other scheme throws, and the
                                // catch below calls back with no response code.
                                HttpsURLConnection conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(destinationUrl).openConnection());
                                if (destinationUrl.startsWith("https://other.adsdk.example")) {
                                    conn = SslConnect.getDevConnect(conn);
                                }

                                conn.setDoOutput(true);

                                conn.setRequestMethod("POST");
                                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                                // Only the connect timeout is set, so reading the reply waits as
                                // long as the connection's default allows.
                                conn.setConnectTimeout(5000);

                                OutputStream outputStream = conn.getOutputStream();
                                PrintStream printStream = new PrintStream(outputStream);
                                printStream.print(logString);
                                printStream.close();

                                // getResponseCode blocks until the server replies, so the callback
                                // below sees the real status.
                                mStatus = conn.getResponseCode();

                                conn.disconnect();

                                mCallback.callback();

                            } catch (Exception e) {
                                e.printStackTrace();
                                // a failed connection calls back too, with getStatus still -1, so
                                // the log is kept
                                mCallback.callback();
                                return;
                            } finally {
                                // Runs on both paths after the callback, even though the catch
                                // returns, and ending the looper lets join return.
                                mHandler.getLooper().quit();
                            }
                        }
                    }
            );
        }
    }

    public void setDestinationUrl(String url) {
        this.destinationUrl = url;
    }

    public void setLogString(String log) {
        this.logString = log;
    }
}
