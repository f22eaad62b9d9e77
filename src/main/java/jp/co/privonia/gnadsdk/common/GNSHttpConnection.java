/*
 * Performs HTTPS GET requests configured through chained setters and reports the outcome through
 * getters. execGet calls execGetCore up to mRetry + 1 times and stops at the first 200 response;
 * it keeps the last GNSException and rethrows it if no attempt succeeds. execGetCore stores the
 * status code, and on 200 the body, in fields that getBody and getStatusCode return. Every caught
 * failure is recorded by loggingException and surfaces as GNSException(1001). setUrl must run
 * before execGet because it also fetches the logger that loggingException writes to.
 */
package jp.co.privonia.gnadsdk.common;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.privonia.gnadsdk.internal.util.SslConnect;

public class GNSHttpConnection {

    /**
     * Only this exact code counts as success, so a 204, for example, makes execGetCore return
     * false.
     */
    public static final int HTTP_OK = 200;
    private static final String TAG = "GNSHttpConnection";
    private String mUrl;
    private String mContentType = "application/json; charset=UTF-8";
    /**
     * Both timeouts are in milliseconds: 5 s to connect, 2 s between reads.
     */
    private int mConnectTimeout = 5000;
    private int mReadTimeout = 2000;
    /**
     * Stays 0 until a response code is read; each attempt overwrites it.
     */
    private int mStatusCode = 0;
    /**
     * Replaced only on a 200, so a non-200 attempt leaves the previous body in place.
     */
    private String mBody = "";
    /**
     * Number of extra attempts: with mRetry = 2 the loop runs i = 0, 1, 2, making three requests.
     */
    private int mRetry = 0;

    private GNAdLogger mLog;

    private StackTraceElement[] mTrace;
    private Exception mException;

    /**
     * GET request, retried up to mRetry times until it succeeds.
     *
     * @return true if a request got a 200 response
     * @throws GNSException
     */
    public boolean execGet() throws GNSException {
        boolean complete = false;
        GNSException httpException = null;

        // A negative mRetry skips the loop entirely, so execGet returns false without sending a
        // request.
        for (int i = 0; i <= mRetry; i++) {
            try {
                complete = execGetCore();
                if (complete) return complete;
            } catch (GNSException e) {
                httpException = e;
            }
        }

        // An exception from an earlier attempt is still thrown even if a later attempt ended
        // normally with a non-200 response.
        if (httpException != null) throw httpException;

        return complete;
    }

    /**
     * Single GET request.
     *
     * @return true if the response code was 200
     * @throws GNSException
     */
    private boolean execGetCore() throws GNSException {

        URL url = null;
        HttpsURLConnection connection = null;
        BufferedReader reader = null;

        try {
            url = new URL(mUrl);
            // Casting to HttpsURLConnection means a plain http URL raises ClassCastException,
            // which the generic catch turns into GNSException(1001).
            connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            connection.addRequestProperty("Content-Type", mContentType);


            connection.setRequestMethod("GET");
            connection.setConnectTimeout(mConnectTimeout);
            connection.setReadTimeout(mReadTimeout);

            /*
             * DEV server connection
             */
            if (mUrl.startsWith("https://dev-api.example")) {
                // The swap happens before connect(), so the connection that SslConnect returns is
                // the one actually used for the request.
                connection = SslConnect.getDevConnect(connection);
            }

            connection.connect();

            mStatusCode = connection.getResponseCode();

            if (mStatusCode == HTTP_OK) {

                InputStream inputStream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();

                String line;

                // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                mBody = builder.toString();

                reader.close();
                connection.disconnect();

                return true;
            } else {
                // A non-200 response is not an error here; execGet simply tries again.
                return false;
            }


        } catch (SocketTimeoutException e) {
            /*
             * timeout
             */
            loggingException(e);
            // Every failure type maps to the same code 1001, so callers must use getException to
            // tell causes apart.
            throw new GNSException(1001);

        } catch (IOException e) {
            /*
             * other exception
             */
            loggingException(e);
            throw new GNSException(1001);
        } catch (Exception e) {
            loggingException(e);
            throw new GNSException(1001);
        } finally {
            // This block also runs after the successful return, closing the reader and
            // disconnecting a second time; a GNSException thrown here replaces that return value.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    loggingException(e);
                    throw new GNSException(1001);
                } catch (Exception e) {
                    loggingException(e);
                    throw new GNSException(1001);
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    loggingException(e);
                    throw new GNSException(1001);
                }
            }
        }
    }

    /**
     * Keeps the exception for getTrace and getException, then writes its cause, message and each
     * stack frame to the debug log.
     */
    private void loggingException(Exception e) {
        mTrace = e.getStackTrace();
        mException = e;

        if (e.getCause() != null) {
            mLog.debug_e(TAG, "Error Causee: " + e.getCause());
        }
        if (e.getMessage() != null) {
            mLog.debug_e(TAG, "Error Msg: " + e.getMessage());
        }

        for (StackTraceElement elem : e.getStackTrace()) {
            mLog.debug_e(TAG, elem.toString());
        }
    }

    public String getBody() {
        return mBody;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public GNSHttpConnection setUrl(String url) {
        mUrl = url;
        mLog = GNAdLogger.getInstance();
        return this;
    }

    public GNSHttpConnection setContentType(String contentType) {
        mContentType = contentType;
        return this;
    }

    public GNSHttpConnection setUserAgent(String userAgent) {
        // Sets a process-wide system property, so the agent applies to every URL connection in the
        // JVM, not just this instance.
        System.setProperty("http.agent", userAgent);
        return this;
    }

    public GNSHttpConnection setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
        return this;
    }

    public GNSHttpConnection setReadTimeout(int timeout) {
        mReadTimeout = timeout;
        return this;
    }

    public GNSHttpConnection setRetry(int retry) {
        mRetry = retry;
        return this;
    }

    public StackTraceElement[] getTrace() {
        return mTrace;
    }

    /**
     * Holds the latest recorded failure; a later successful request does not clear it.
     */
    public Exception getException() {
        return mException;
    }
}
