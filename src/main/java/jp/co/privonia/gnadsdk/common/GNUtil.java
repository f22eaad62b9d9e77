/*
 * Static helpers shared by the ad SDK: dp/px conversion by display density, reflective
 * instantiation, URI component encoding, network state and address lookup, locale and user agent
 * lookup, and a blocking HTTP GET. getHttp runs an HttpRunnable on a new thread and waits a
 * bounded time for its body. The only shared state is the user agent that getUA caches in
 * uaString.
 */
package jp.co.privonia.gnadsdk.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.LocaleList;
import android.util.Log;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

public final class GNUtil {

    /**
     * Connect timeout in milliseconds for HttpRunnable; the read timeout comes from the caller's
     * seconds instead.
     */
    private static final int TIMEOUT_CONNECTION = 1000;
    /**
     * Null until getUA is first called with a non-null context.
     */
    private static String uaString = null;

    /**
     * Multiplies by density and truncates toward zero, e.g. 10 dp at density 2.75 gives 27.5 and
     * returns 27.
     */
    static public int convertDpToPxInt(int dp, Context context) {
        float sc = context.getResources().getDisplayMetrics().density;
        return (int) ((float) dp * sc);
    }

    /**
     * Divides by density and truncates, so 100 px at density 3 returns 33.
     */
    static public int convertPxToDpInt(int px, Context context) {
        float sc = context.getResources().getDisplayMetrics().density;
        return (int) ((float) px / sc);
    }

    static public Object createClassWithName(String name) {
        try {
            Class<?> classObj = Class.forName(name);
            Class<?>[] params = null;
            // A null parameter-type array selects the public no-argument constructor; a missing
            // class or constructor lands in the catch.
            Constructor<?> constructor = classObj.getConstructor(params);
            Object[] initargs = null;
            Object obj = constructor.newInstance(initargs);
            return obj;
        }catch (Exception e){
            // Every failure, including a throwing constructor, becomes a null return, so callers
            // must null-check.
            Log.e("GNAdSDK", "[ERROR]GNUtil Can not create class from name="+name);
            return null;
        }
    }
    /**
     * Form-encodes as UTF-8, then restores ( ) ' ! ~ and turns + into %20, e.g. "a b(c)" becomes
     * "a+b%28c%29" and then "a%20b(c)". A literal + is already %2B, so only encoded spaces are
     * rewritten.
     */
    public static String encodeURIComponent(String component){
        String encodeComp = component;
        try {
            encodeComp = URLEncoder.encode(component, "UTF-8");
            encodeComp = encodeComp.replaceAll("\\%28","(");
            encodeComp = encodeComp.replaceAll("\\%29",")");
            encodeComp = encodeComp.replaceAll("\\+","%20");
            encodeComp = encodeComp.replaceAll("\\%27","'");
            encodeComp = encodeComp.replaceAll("\\%21","!");
            encodeComp = encodeComp.replaceAll("\\%7E","~");
        } catch (UnsupportedEncodingException e) {
        }
        return encodeComp;
    }

    /**
     * Returns 1 when the active network has Wi-Fi transport and 0 otherwise, including no
     * connectivity service or no active network.
     */
    public static int getConnectionState(Context context) {
        int stat = 0;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null) {
            return stat;
        }
        NetworkCapabilities networkCapabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (networkCapabilities == null) {
            return stat;
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            stat = 1;
        }
        return stat;
    }
    /**
     * Whole minutes since the Unix epoch, e.g. 150000 ms truncates to 2.
     */
    static public long getCurMinutes() {
        Date date = new Date();
        long epoch = date.getTime();

        return epoch / (1000 * 60);
    }

    /**
     * Blocks up to timeout seconds (5 waits 5000 ms), then reads whatever body the worker stored.
     * Returns null on timeout, non-200 status, request error or interrupt; an interrupt also
     * restores the interrupt flag.
     */
    public static String getHttp(String urlStr, int timeout, String ua) {

        String ret = null;

        try{
            HttpRunnable httpRunnable = new HttpRunnable(urlStr, timeout, ua);
            Thread thread = new Thread(httpRunnable);
            thread.start();
            thread.join(timeout * 1000);
            ret = httpRunnable.getResponse();
        }catch (InterruptedException e){
            Thread.currentThread().interrupt();
        }


        return ret;
    }

    /**
     * Keeps the body in response only on HTTP_OK; every error is logged and leaves response null.
     */
    public static class HttpRunnable implements Runnable {
        private String response;
        private final String url;
        private final int timeoutSecond;
        private final String ua;

        public HttpRunnable(String url, int timeoutSecond, String ua){
            this.url = url;
            this.timeoutSecond = timeoutSecond;
            this.ua = ua;
        }
        public String getResponse() {return response;}

        @Override
        public void run() {
            GNSHttpConnection httpCon = null;
            try {
                // Send an HTTP request
                httpCon = new GNSHttpConnection();
                httpCon.setUrl(url);
                httpCon.setConnectTimeout(TIMEOUT_CONNECTION)
                        .setReadTimeout(timeoutSecond * 1000);
                if (ua != null) {
                    httpCon.setUserAgent(ua);
                }
                httpCon.execGet();

                if (httpCon.getStatusCode() != GNSHttpConnection.HTTP_OK) {
                    Log.e("GNUtil", "HTTP STATUS_CODE=" + httpCon.getStatusCode());
                    // Thrown only to route a non-OK status into the catch below, which logs and
                    // skips setting response.
                    throw new GNSException(1011);
                }
                response = httpCon.getBody();

            } catch (GNSException e) {
                Log.e("GNUtil", "GNSException", e);
            } catch (Exception e) {
                Log.e("GNUtil", "Exception", e);
            }
        }

    }

    // IPv4 address
    public static final String getIPv4() {
        // Returns the first qualifying address in interface order. Any enumeration error is
        // swallowed and falls through to the fallback.
        try {
            for (Enumeration<NetworkInterface> enNi = NetworkInterface.getNetworkInterfaces(); enNi.hasMoreElements();) {
                NetworkInterface ni = enNi.nextElement();
                for (Enumeration<InetAddress> enAddr = ni.getInetAddresses(); enAddr.hasMoreElements();) {
                    InetAddress inetAddress = enAddr.nextElement();
                    // IPv4, not loopback / any-local / multicast / link-local
                    if (inetAddress.getAddress().length == 4 &&
                            !inetAddress.isLoopbackAddress() &&
                            !inetAddress.isAnyLocalAddress() &&
                            !inetAddress.isMulticastAddress() &&
                            !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {}
        // return loopback address
        return "127.0.0.1";
    }

    public static Locale getLocale(Context context) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        LocaleList locales = config.getLocales();
        // Index 0 is the highest-priority locale.
        Locale locale = locales.get(0);

        return locale;
    }

    /**
     * With a null context it only returns the cache, which may still be null. Otherwise the first
     * call builds a throwaway WebView, reads its default user agent and destroys the view; later
     * calls reuse the cache.
     */
    public static String getUA(Context context) {
        if (context == null) {
            return uaString;
        }
        if (uaString == null) {
            WebView webView = new WebView(context);
            uaString = webView.getSettings().getUserAgentString();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        return uaString;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }
    /**
     * Null, empty and whitespace-only strings count as blank, e.g. "  " returns true and " a "
     * returns false.
     */
    public static boolean isWhitespaceString(String str) {
        if (str == null) {
            return true;
        }

        return str.trim().isEmpty();
    }
    /**
     * Matches the marker anywhere in tagId; tagId must not be null.
     */
    public static final boolean isYDNBanner(String tagId) {
        return tagId.indexOf("privonia_sdk_tagtype_ydn") != -1;
    }

}
