/*
 * Drives the MRAID JavaScript bridge in a WebView by building "javascript:window.mraidbridge.*"
 * URLs and loading them. A WebViewStatus is tracked, and while it is NONE every property and
 * method call is dropped, so notifyWebViewStatus must move it off NONE before anything reaches the
 * page. notifyAllDefaultMraidProperty posts the start-up sequence to the main looper: max size,
 * ready event, state "default", then current position. Display size and position come from
 * GNSMraidWindowMetrics in dp, and each new position is compared against the last copy sent.
 */
package jp.co.privonia.gnadsdk.internal.mraid;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

import org.json.JSONObject;

public class GNSMraid {
    final private String TAG = "GNSMraid";
    /**
     * Bound to the main looper so the batch in notifyAllDefaultMraidProperty runs on the UI
     * thread, where WebView.loadUrl has to be called.
     */
    private final Handler mMraidHandler = new Handler(Looper.getMainLooper());
    private String mWebViewTAG;
    private WebView mWebView;
    private Context mContext;
    /**
     * Self reference used by the anonymous Runnable; it is the same object as GNSMraid.this.
     */
    private GNSMraid mGNMraid;
    private GNSMraidWindowMetrics mGNMraidWindowMetrics;
    /**
     * Four dp values, sent to the page as "a,b,c,d" in index order.
     */
    private int[] mCurrentPositionDp = new int[4];
    /**
     * Starts as all zeros and holds the last position sent.
     */
    private int[] mPreviousPositionDp = new int[4];
    private WebViewStatus mWebViewStatus;
    private GNAdLogger mLog;

    /**
     * Example: a tag of "banner" gives "banner>GNSMraid".
     */
    public String getTag() {
        return mWebViewTAG + ">" + TAG;
    }

    public GNSMraid(Context context, WebView webView, GNAdLogger log, String tag) {
        mWebView = webView;
        mContext = context;
        mGNMraid = this;
        mLog = log;
        // Starting at NONE means no bridge call reaches the page until a status is set.
        mWebViewStatus = WebViewStatus.NONE;
        mGNMraidWindowMetrics = new GNSMraidWindowMetrics(context, webView);
        mWebViewTAG = tag;
    }

    public WebViewStatus getWebViewStatus(){
        return mWebViewStatus;
    }

    public void notifyAllDefaultMraidProperty() {

        // The call is posted, so it may be made from any thread, and the four steps run in this
        // order inside one message.
        mMraidHandler.post(new Runnable() {
            @Override
            public void run() {
                mGNMraid.notifyMaxSize();
                mGNMraid.notifyReadyEvent();
                mGNMraid.notifyWebViewStatus(WebViewStatus.DEFAULT);
                mGNMraid.notifyCurrentPosition();
            }
        });

    }

    public void notifyCurrentPosition() {
        mGNMraidWindowMetrics.setCurrentPosition();
        mCurrentPositionDp = mGNMraidWindowMetrics.getCurrentPositionDp();

        if( !((mPreviousPositionDp[0] == mCurrentPositionDp[0] && mPreviousPositionDp[1] == mCurrentPositionDp[1])
                && (mPreviousPositionDp[2] == 0 && mPreviousPositionDp[2] == mCurrentPositionDp[2])
                && (mPreviousPositionDp[3] == 0 && mPreviousPositionDp[3] == mCurrentPositionDp[3])) )
        {
            // Copied element by element so mPreviousPositionDp keeps its own array instead of
            // sharing the array the metrics object returned.
            mPreviousPositionDp[0] = mCurrentPositionDp[0];
            mPreviousPositionDp[1] = mCurrentPositionDp[1];
            mPreviousPositionDp[2] = mCurrentPositionDp[2];
            mPreviousPositionDp[3] = mCurrentPositionDp[3];
            // Example: a position of [10, 20, 320, 50] loads
            // "javascript:window.mraidbridge.setCurrentPosition(10,20,320,50);".
            notifyMraidProperty("setCurrentPosition", mPreviousPositionDp[0] + "," + mPreviousPositionDp[1] + "," + mPreviousPositionDp[2] + "," + mPreviousPositionDp[3]);
        }

    }

    public void notifyIsViewable(Boolean isVisible) {
        // Boolean.toString gives true or false, which are valid JS literals; a null argument
        // throws NullPointerException here.
        notifyMraidProperty("setIsViewable", isVisible.toString());
    }

    public void notifyMaxSize() {
        mGNMraidWindowMetrics.setRealDisplaySize();
        Point realPoint = mGNMraidWindowMetrics.getRealDisplaySizeDp();
        // When the metrics object has no size, nothing is sent.
        if(realPoint != null) notifyMraidProperty("setMaxSize", realPoint.x + "," + realPoint.y);
    }

    public void notifyMraidMethod(String method) {
        if(mWebViewStatus != WebViewStatus.NONE) {
            mLog.i(getTag(), "javascript:window.mraidbridge." + method + "();");
            mWebView.loadUrl("javascript:window.mraidbridge." + method + "();");
        }
    }

    /**
     * val is placed into the script unescaped, so string arguments must already be JS literals, as
     * setState does with JSONObject.quote.
     */
    public void notifyMraidProperty(String method, String val) {
        if(mWebViewStatus != WebViewStatus.NONE) {
            mLog.i(getTag(), "javascript:window.mraidbridge." + method + "(" + val + ");");
            mWebView.loadUrl("javascript:window.mraidbridge." + method + "(" + val + ");");
        }
    }

    public void notifyReadyEvent() {
        notifyMraidMethod("notifyReadyEvent");
    }

    public void notifyWebViewStatus(WebViewStatus status) {
        // The status is stored before sending, so moving from NONE to DEFAULT lets this same
        // setState call through. Passing NONE stores it and sends nothing, because statusStr stays
        // null and the gate would block it anyway.
        mWebViewStatus = status;

        String statusStr = null;

        if(status == WebViewStatus.LOADING) statusStr = "loading";
        else if(status == WebViewStatus.DEFAULT) statusStr = "default";
        else if(status == WebViewStatus.RESIZED) statusStr = "resized";
        else if(status == WebViewStatus.EXPANDED) statusStr = "expanded";
        else if(status == WebViewStatus.HIDDEN) statusStr = "hidden";

        // JSONObject.quote("default") yields "\"default\"", so the page receives a quoted string.
        if(statusStr != null) notifyMraidProperty("setState", JSONObject.quote(statusStr));

    }

    /**
     * NONE is not an MRAID state; it only gates the bridge calls.
     */
    public enum WebViewStatus { NONE, LOADING, DEFAULT, RESIZED, EXPANDED, HIDDEN }
}
