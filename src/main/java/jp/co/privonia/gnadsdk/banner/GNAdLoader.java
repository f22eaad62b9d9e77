/*
 * Builds an ad-tag request URL from an app ID and a map of targeting parameters, fetches it over
 * HTTP off the main thread, and hands the parsed GNBanner list to a GNAdLoadEventListener on the
 * main looper. Setters fill the params map and fields, and setAdTagRequestURL joins them into
 * adTagURL, which callAPI reads, so the URL reflects only values set before its last call. loadAd
 * creates a HandlerThread and a plain Thread whose APITask posts the request onto that
 * HandlerThread. On the first request the advertising ID is looked up there and the URL is
 * rebuilt. The bAdLoading flag keeps one load in flight at a time.
 */
package jp.co.privonia.gnadsdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;

/**
 *
 * SDKが広告を読むために必要な情報を管理するクラス。
 */
class GNAdLoader {
    /**
     * Carries the listener and app ID captured when loadAd ran; its run only moves the work onto
     * the loader's HandlerThread, so the Thread started by loadAd ends right away.
     */
    public class APITask implements Runnable {
        GNAdLoadEventListener listener ;

        String appId;


        public APITask(GNAdLoadEventListener listener, String appId) {
            this.listener = listener;
            this.appId = appId;
        }

        // APIにリクエストしてタグを取得する
        private ArrayList<GNBanner> callAPI(String appId) throws GNSException {
            // tags stays null unless parsing is reached, so a GNSException from the HTTP call,
            // caught below, makes run report loadFailed.
            ArrayList<GNBanner> tags = null;
            String responseJson = "";
            // A null or empty ID fails fast with GNSException 30001 before any lookup or network
            // work; run catches it and the listener gets loadFailed.
            if (appId == null || "".equals(appId)) {
                throw new GNSException(30001);
            }
            // 広告IDの設定
            if(!adIDUpdated){
                // The advertising-ID lookup blocks, so it happens here on the HandlerThread; it
                // runs on the first load only, and when an ID is found it rebuilds adTagURL so
                // that i_adid and ad_track are sent.
                getIdThread();
            }

            log.i(TAG,"willStartLoadURL : "+adTagURL);
            try {
                // httpリクエスト
                GNSHttpConnection httpCon = new GNSHttpConnection();
                httpCon.setUrl(adTagURL).setConnectTimeout(TIMEOUT_CONNECTION).setReadTimeout(TIMEOUT_SO).setUserAgent(strUa);
                httpCon.execGet();

                // A non-200 status is only logged; responseJson keeps its initial value and the
                // parsing below still runs.
                if (httpCon.getStatusCode() == GNSHttpConnection.HTTP_OK) {
                    responseJson = httpCon.getBody();
                    log.i(TAG,"didReceiveResponse : "+responseJson);
                } else {
                    log.w(TAG,"STATUS_CODE=" + httpCon.getStatusCode());
                }
                // Mediation responses go through extractMediationBanner; only the other path
                // records the raw body for getLastResponseJson and passes the loader's current
                // tags list to fromJson.
                if(isUsingMediation)
                {
                    tags = GNBanner.extractMediationBanner(responseJson);
                }
                else
                {
                    mLastResponseJson = responseJson;
                    tags = GNBanner.fromJson(responseJson, getTags());
                }

            } catch (GNSException e) {
                log.w(TAG, "callAPI " + e.getMessage());
                e.printStackTrace();
            }
            return tags;
        }

        @Override
        public void run() {
            // handler is assigned in loadAd before this task's thread starts; without it there is
            // no looper to run the request on, and nothing is reported.
            if(handler == null ) {return; }
            // タグ情報取得
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<GNBanner> tags = null;
                    try {
                        log.i(TAG, "appId=" +appId);
                        tags = callAPI(appId);
                    } catch (GNSException e) {
                        log.w(TAG, "Failed load Ad tag", e);
                        tags = null;
                    }
                    // The anonymous Runnable below can capture only an effectively final local,
                    // hence this copy of tags.
                    final ArrayList<GNBanner> _tags = tags;

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When a listener is set, the busy flag is cleared on the main thread
                            // before the result goes out, so a listener may start the next loadAd
                            // from its callback.
                            if (listener != null) {
                                bAdLoading = false;
                                if (_tags != null) {
                                    listener.loadFinished(_tags);
                                } else {
                                    listener.loadFailed();
                                }
                            }
                        }
                    });
                    // This load's looper thread ends once its result is handed on.
                    Looper.myLooper().quit();
                }
            });

        }
    }

    private static final String TAG = "GNAdLoader";

    /**
     * Read and connect timeouts passed to GNSHttpConnection for the tag request; the connect limit
     * of 1000 is a tenth of the read limit of 10000.
     */
    private static final int TIMEOUT_SO = 10000;

    private static final int TIMEOUT_CONNECTION = 1000;

    // parameters
    private boolean testMode = false;

    private String sdk_base_url_test = null;
    /**
     * In test mode the endpoint is the URL accepted by setTestSdkBaseUrl, or an empty string if
     * none was accepted; otherwise the mediation flag picks one of two fixed endpoints. The choice
     * is made when setAdTagRequestURL runs, not on each request.
     */
    private final String BASE_URL()
    {
        if (testMode)
        {
            return sdk_base_url_test != null ? sdk_base_url_test : "";
        }
        return isUsingMediation ? "https://ads.example/yie/ld/sm" : "https://ads.example/yie/ld/ms";
    }

    private final GNAdLogger log;

    private String appId = null;

    // ゾーン設定の各種パラメータ．setter/getterで設定する．
    private final HashMap<String, String> params = new HashMap<>();

    // apiから取得した各ゾーンの情報
    private ArrayList<GNBanner> tags = null;

    // APIアクセス先URL
    private String adTagURL = "";

    /**
     * Set by loadAd and cleared in the main-thread callback; while it is true, further loadAd
     * calls return without effect.
     */
    private boolean bAdLoading = false;

    // 位置情報
    private String strLatitude = "";
    private String strLongitude = "";

    // 広告ID取得待ちフラグ
    private boolean adIDUpdated = false;

    private Context context = null;

    private String strUa = null;

    /**
     * Remembers the last ad_blank choice, so the no-argument setAdTagRequestURL, including the
     * rebuild after the ID lookup, keeps it.
     */
    private boolean _ad_blank = false;

    private Handler handler = null;
    private Handler uiHandler = null;

    /**
     * Should be set before the URL is built: it selects the endpoint, adds tkf=1 and switches the
     * parser in callAPI.
     */
    private boolean isUsingMediation = false;

    private String mLastResponseJson = null;

    public String getLastResponseJson()
    {
        return mLastResponseJson;
    }

    public GNAdLoader(GNAdLogger adLog, Context context) {
        this.log = adLog;
        // tags is assigned only here, so getTags and the list passed to fromJson are never null.
        this.tags = new ArrayList<>();
        this.context = context;
    }

    /**
     * ゾーンIDを取得する．
     *
     * @return ゾーンID
     */
    public String getApId() {
        return params.get("ap_id");
    }

    /**
     * ゾーン名を取得する．
     *
     * @return ゾーン名
     */
    public String getApName() {
        return params.get("ap_name");
    }

    /**
     * アプリIDを取得する．
     *
     * @return アプリID
     */
    public String getAppId() {
        return appId;
    }

    /**
     * 設定されている性別を取得する．
     *
     * @return 性別
     */
    public int getGender() {
        // Parses the string stored by setGender: setGender(2) stores "2" and this returns 2, while
        // an unset value gives 0.
        String strGender = params.get("GenderID");
        int intGender = 0;
        if (strGender != null)
            intGender = Integer.valueOf(strGender);
        return intGender;
    }

    /**
     * 設定されている世代を取得する．
     *
     * @return 世代
     */
    public int getGeneration() {
        String strGeneration = params.get("GenerationID");
        int intGeneration = 0;
        if (strGeneration != null)
            intGeneration = Integer.valueOf(strGeneration);
        return intGeneration;

    }

    /**
     * 広告IDを取得する．
     */
    public void getIdThread() {

        // Blocking Play services call. Every caught failure, including the IllegalStateException
        // the library raises on the main thread, is logged and treated as no ID.
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            log.w(TAG, e.toString());
            idInfo = null;
        } catch (GooglePlayServicesNotAvailableException e) {
            log.w(TAG, e.toString());
            idInfo = null;
        } catch (IllegalStateException e) {
            log.w(TAG, e.toString());
            idInfo = null;
        } catch (GooglePlayServicesRepairableException e) {
            log.w(TAG, e.toString());
            idInfo = null;
        } catch (Exception e) {
            log.w(TAG, e.toString());
            idInfo = null;
        }
        if (idInfo != null) {
            String advertId = idInfo.getId();
            boolean b_adlimit = idInfo.isLimitAdTrackingEnabled();
            // Only a non-empty ID updates params; the limit flag and the URL rebuild are tied to
            // it, so a failed lookup leaves adTagURL as it was.
            if (advertId != null && advertId.length() > 0) {
                this.setAdId(advertId);
                this.setAdLimitTrack(b_adlimit);
                this.setAdTagRequestURL();
            }
        }
        // Set even when the lookup fails, so callAPI does not retry it on later loads of this
        // loader.
        adIDUpdated = true;
    }

    /**
     * 設定されているロケールを取得する．
     *
     * @return ロケール
     */
    public String getLocale() {
        return params.get("LocaleID");
    }

    /**
     * 設定されている地域を取得する．
     *
     * @return 地域
     */
    public String getLocation() {
        return params.get("Location");
    }

    /**
     * ゾーンの情報を取得する
     *
     * @return ゾーン情報
     */
    public ArrayList<GNBanner> getTags() {
        return tags;
    }

    /**
     * 設定されている端末キーを取得する．
     *
     * @return 端末キー(未設定はnull)
     */
    public String getTerminalKey() {
        return params.get("a_adid");
    }

    /**
     * APIから広告情報を読み込む．
     *
     * @param listener
     */
    public void loadAd(final GNAdLoadEventListener listener) {
        // 連続起動の防止
        if (bAdLoading) {
            return;
        }
        // Set on the calling thread before any thread starts, so a second call made before the
        // callback arrives is dropped.
        bAdLoading = true;

        // Callbacks go to the main looper. callAPI runs on this new HandlerThread's looper, and
        // each loadAd call starts a fresh one, which quits when its load is done.
        uiHandler = new Handler(Looper.getMainLooper());
        HandlerThread thread = new HandlerThread("GNAdLoader");
        thread.start();
        handler = new Handler(thread.getLooper());

        //バックグランドスレッドで実行するメイン作業
        APITask apiTask = new APITask(listener, appId);
        // APITask captures appId now, so a later setAppId does not change this load's ID check,
        // while adTagURL is read only when the request runs.
        Thread thread2 = new Thread(apiTask);
        thread2.start();
    }

    /**
     * 広告IDを設定する．
     *
     * @param adId 広告ID
     */
    public void setAdId(String adId) {

        if (adId != null && adId.length() > 0) {
            params.put("i_adid", adId);
        }
    }

    // 広告送信制限設定セット
    public void setAdLimitTrack(boolean ad_track) {
        // The flag is inverted: limit-ad-tracking on sends ad_track=0, and off sends ad_track=1.
        if (ad_track) params.put("ad_track", "0");
        else params.put("ad_track", "1");
    }

    /**
     * 広告タグ情報リクエストURLを設定する．
     */
    public void setAdTagRequestURL() {
        setAdTagRequestURL(_ad_blank);
    }

    /**
     * 広告タグ情報リクエストURLを設定する．
     *
     * @param ad_blank ad_blankパラメータを付けるかどうか
     */
    public void setAdTagRequestURL(boolean ad_blank) {
        // With appId 123, ad_blank true and mediation on, the fixed part is BASE_URL() +
        // ?ver=8.9.0&zoneid=123&app_id=123&yield=1&ad_blank=1&tkf=1; the same app ID fills both
        // zoneid and app_id.
        _ad_blank = ad_blank;
        // API版数
        adTagURL = BASE_URL() + "?ver=8.9.0&zoneid=" + appId + "&app_id=" + appId + "&yield=1" + (ad_blank ? "&ad_blank=1" : "");

        if (isUsingMediation) {
            adTagURL += "&tkf=1";
        }

        // Each params entry is appended as key=value in HashMap iteration order, which is not
        // defined. Only entries present at this call are included, so values set later need
        // another setAdTagRequestURL.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                adTagURL = adTagURL + "&" + entry.getKey() + "=" + entry.getValue();
            }
        }
    }

    /**
     * ゾーンIDを設定する．
     *
     * @param apId ゾーンID
     */
    public void setApId(String apId) {
        if (apId != null && apId.length() > 0) {
            params.put("ap_id", apId);
        }
    }

    /**
     * ゾーン名を設定する．
     *
     * @param apName ゾーン名
     */
    public void setApName(String apName) {
        if (apName != null && apName.length() > 0) {
            params.put("ap_name", apName);
        }

    }

    /**
     * アプリIDを設定する．
     *
     * @param appId アプリID
     */
    public void setAppId(String appId) {
        // The other setters ignore empty input, but a null or empty app ID throws E002.
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("Invalid App ID: " + appId + " [E002]");
        }
        this.appId = appId;
    }

    /**
     * キャリアIDを設定する．
     *
     * @param carrier キャリアID
     */
    public void setCarrier(String carrier) {
        if (carrier != null && carrier.length() > 0) {
            params.put("carrie", carrier);
        }
    }

    /**
     * 端末から渡された性別情報を設定する．
     *
     * @param gender 性別
     */
    public void setGender(int gender) {
        params.put("GenderID", String.valueOf(gender));
    }

    /**
     * 端末から渡された世代情報を設定する．
     *
     * @param generation 世代
     */
    public void setGeneration(int generation) {
        params.put("GenerationID", String.valueOf(generation));
    }

    /**
     * 設定されている言語を設定する．
     *
     * @param lan 言語
     */
    public void setLan(String lan) {
        if (lan != null && lan.length() > 0) {
            params.put("lan", lan);
        }
    }

    /**
     * ロケール設定を設定する．2文字で設定すること．
     *
     * @param localeId ロケールID
     */
    public void setLocale(String localeId) {
        // Only two-character codes are kept: ja is stored, while jpn is dropped with no error.
        if (localeId != null && localeId.length() == 2) {
            params.put("LocaleID", localeId);
        }
    }

    /**
     * 地域情報を設定する．
     *
     * @param location 地域ID
     */
    public void setLocation(String location) {
        if (location != null && location.length() > 0) {
            params.put("Location", location);
        }
    }

    /**
     * Modelを設定する．
     *
     * @param model 端末モデル
     */
    public void setModelName(String model) {
        if (model != null && model.length() > 0) {
            params.put("dv_model", model);
        }
    }

    /**
     * 端末キーを設定する．
     *
     * @param terminalKey 端末キー
     */
    public void setTerminalKey(String terminalKey) {
        if (terminalKey != null && terminalKey.length() > 0) {
            params.put("a_adid", terminalKey);
        }
    }

    /**
     * テストをセットする．
     *
     * @param testMode テスト設定
     */
    public final void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * BASE_URL指定（テスト環境指定)
     *
     * @param base_url
     */
    public void setTestSdkBaseUrl(String base_url) {
        // Ignored unless setTestMode(true) was called first, so the call order matters.
        if (!testMode) return;
        if (base_url != null && base_url.length() > 0) {
            sdk_base_url_test = base_url;
        }
    }

    /**
     * UAをセットする.
     *
     * @param ua UA
     */
    public void setUa(String ua) {
        if (ua != null && ua.length() > 0) {
            params.put("ua", ua);
        }
    }

    /**
     * UA(文字列)をセットする.
     *
     * @param ua UA
     */
    public void setUaStr(String ua) {
        if (ua != null && ua.length() > 0) {
            // strUa goes to GNSHttpConnection.setUserAgent for the request, while setUa only adds
            // a ua query parameter; the two are set independently.
            strUa = ua;
        }
    }

    public void setUsingMediation(boolean isUsingMediation)
    {
        this.isUsingMediation = isUsingMediation;
    }

    /**
     * 現在位置を設定する．
     *
     * @param strLatitude  緯度
     * @param strLongitude 経度
     */
    public boolean updateGeoLocation(String strLatitude, String strLongitude) {
        // Returns true only when both values are non-empty and differ from the stored pair;
        // repeating the same coordinates returns false. New values reach the request only after
        // the URL is rebuilt.
        if (strLatitude == null || strLongitude == null || strLatitude.length() <= 0 || strLongitude.length() <= 0) {
            return false;
        }
        if (strLatitude.equals(this.strLatitude) && strLongitude.equals(this.strLongitude)) {
            return false;
        }
        this.strLatitude = strLatitude;
        params.put("geo_lat", this.strLatitude);
        this.strLongitude = strLongitude;
        params.put("geo_lng", this.strLongitude);
        return true;
    }
}
