/*
 * Fetches a VAST XML document over HTTP, or takes one as a string, then parses it, follows one
 * wrapper redirect and reports the outcome to a GNSVastRequestListener. execUrl and execXml each
 * start a new worker thread. execUrl downloads the document through request and hands the body to
 * execXmlParse, while execXml goes straight to execXmlParse. Every listener callback is posted to
 * the main looper through mHandler, so results arrive on the UI thread even though network and
 * parsing work run elsewhere. The parsed result is left in the public vastXml field before
 * onLoadSuccess is posted.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

/**
 * VAST Xmlのリクエスト処理クラス
 */
public class GNSVastRequest {

    /**
     * Retry count and read timeout passed to GNSHttpConnection by request; TIMEOUT is multiplied
     * by 1000 there, so 2 becomes a read timeout of 2000.
     */
    private static final int RETRY = 5;
    private static final int TIMEOUT = 2;
    private String TAG = "GNSVastRequest";

    private Context mContext = null;
    /**
     * Read once at construction from GNSPrefUtil and reused for every request, including the
     * wrapper follow-up in execXmlParse.
     */
    private String mUserAgent = null;

    private GNAdLogger log;
    private String vastUrl = "";
    public GNSVastXmlParser vastXml;

    /**
     * Bound to the main looper, so each posted callback runs on the UI thread regardless of which
     * worker thread posted it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private GNSVastRequestListener mListener;

    public GNSVastRequest(Context context) {
        mContext = context;
        mUserAgent = GNSPrefUtil.getUserAgent(mContext);
        log = GNAdLogger.getInstance();
        log.debug_i(TAG, "UserAgent=" + mUserAgent);
    }

    public void setListener(GNSVastRequestListener listener) {
        // Each posted callback reads mListener only when it runs, so the listener in place at
        // delivery time receives the result, and a null listener drops it silently.
        mListener = listener;
    }

    /**
     * VAST任意のURLをリクエストし、その後XMLをParseする。
     *
     * @param url VAST Xml Request用URL
     */
    public void execUrl(final String url) {
        log.debug_i(TAG, "execUrl url=" + url);

        vastUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // VAST Xml Request
                    log.debug_i(TAG, "willStartLoadURL=" + vastUrl);
                    // Blocking call on the worker thread; a non-200 status makes request throw
                    // GNSException, which the catch below reports as code 20001, the same code as
                    // an empty body.
                    String response = request(vastUrl, TIMEOUT, mUserAgent);
                    log.debug_i(TAG, "didReceiveResponse=" + response);
                    // On a null or empty response the listener is notified of a failure.
                    if ((response == null || response.isEmpty())) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                GNSVastRequestListener listener = mListener;
                                if (listener != null) {
                                    listener.onLoadFailed(new GNSException(20001));
                                }
                            }
                        });
                        return;
                    }

                    // VAST Xmlを解析し、PassBackか直接動画か判定
                    execXmlParse(response);

                } catch (GNSException e) {
                    // execXmlParse catches its own exceptions and posts its own callbacks, so
                    // these handlers only see failures from the download step before it.
                    log.debug_e(TAG, "execUrl GNSException occurred. Err:" + e.getCode() + " " + e.getMessage());
                    // リクエストエラー通知
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            GNSVastRequestListener listener = mListener;
                            if (listener != null) {
                                listener.onLoadFailed(new GNSException(20001));
                            }
                        }
                    });
                    return;
                } catch (Exception e) {
                    log.debug_e(TAG, "execUrl exception occurred. :" + e.getMessage());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            GNSVastRequestListener listener = mListener;
                            if (listener != null) {
                                listener.onLoadFailed(new GNSException(20001));
                            }
                        }
                    });
                    return;
                }

            }
        }).start();
    }

    /**
     * VAST XMLの文字列を受け取り、XMLをParseする。
     *
     * @param xmlString VAST Xmlの文字列
     */
    public void execXml(final String xmlString) {
        log.debug_i(TAG, "execXml");
        // No download happens up front, but parsing still issues a blocking HTTP request when the
        // XML is a wrapper, which is why it runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                execXmlParse(xmlString);
            }
        }).start();
    }

    /**
     * VAST XMLのParse
     * VASTクラスを生成し、PassBackの場合はPassBackをリクエスト。
     *
     * @param xmlString VAST Xmlの文字列
     */
    public void execXmlParse(final String xmlString) {
        // Must run off the main thread because a wrapper triggers a blocking request. Each call
        // posts one callback: 20011 when no media file URL is found, 20021 on GNSException
        // (including a non-200 wrapper fetch), 9001 on any other exception, otherwise
        // onLoadSuccess.
        log.debug_i(TAG, "execXmlParse");
        try {
            vastXml = new GNSVastXmlParser(mContext, xmlString, log.getPriority());
            // Only one wrapper level is followed: the fetched document is attached with
            // setWrapper, and any wrapper inside it is not requested here.
            if (vastXml.hasWrapper()) {
                // PassBack先のVAST URLを取得
                String vastXmlUrl = vastXml.getAdTagURI();
                log.debug_i(TAG, "AdTagURI         : " + vastXmlUrl);

                // VAST Xml Request
                log.debug_i(TAG, "willStartLoadURL=" + vastXmlUrl);
                String wrapperContent = request(vastXmlUrl, TIMEOUT, mUserAgent);
                log.debug_i(TAG, "didReceiveResponse=" + wrapperContent);
                // An empty wrapper response is not an error in itself; nothing is attached and the
                // media URL lookup below decides, so the load fails with 20011 unless vastXml
                // still yields a media URL.
                if (wrapperContent != null && !wrapperContent.isEmpty()) {
                    vastXml.setWrapper(new GNSVastXmlParser(mContext, wrapperContent, log.getPriority()));
                    log.debug_i(TAG, "Passback xml response.");
                }

            } else {
                log.debug_i(TAG, "Direct VAST xml response.");
            }

            // 動画URLの取得
            String videoTag = "";
            if (vastXml != null) {
                videoTag = vastXml.getMediaFileUrl();
            }
            // Both a null and an empty URL count as failure.
            if (videoTag != null && !videoTag.isEmpty()) {
                log.debug_i(TAG, "VideoAd: " + videoTag);
            } else {
                log.e(TAG, "Failed load video Ad tag.");
                // リクエストエラー通知
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GNSVastRequestListener listener = mListener;
                        if (listener != null) {
                            listener.onLoadFailed(new GNSException(20011));
                        }
                    }
                });
                return;
            }

        } catch (GNSException e) {
            log.debug_e(TAG, "request GNSException occurred. Err:" + e.getCode() + " " + e.getMessage());
            // リクエストエラー通知
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    GNSVastRequestListener listener = mListener;
                    if (listener != null) {
                        listener.onLoadFailed(new GNSException(20021));
                    }
                }
            });
            return;
        } catch (Exception e) {
            log.debug_e(TAG, "request exception occurred. message:" + e.getMessage());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    GNSVastRequestListener listener = mListener;
                    if (listener != null) {
                        listener.onLoadFailed(new GNSException(9001));
                    }
                }
            });
            return;
        }

        // コンプリート通知
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                GNSVastRequestListener listener = mListener;
                if (listener != null) {
                    listener.onLoadSuccess();
                }
            }
        });
    }

    /**
     * Returns the body only for status 200 and throws GNSException 1011 for any other status. A
     * null userAgent skips setUserAgent entirely.
     */
    private String request(String url, int timeout, String userAgent) throws GNSException {

        GNSHttpConnection conn = new GNSHttpConnection();
        conn.setUrl(url);
        conn.setReadTimeout(timeout * 1000);
        conn.setRetry(RETRY);

        if (userAgent != null) {
            conn.setUserAgent(userAgent);
        }
        conn.execGet();

        if (conn.getStatusCode() != 200) {
            log.debug_e(TAG, "HTTP STATUS_CODE=" + conn.getStatusCode());
            throw new GNSException(1011);
        }
        return conn.getBody();
    }
}
