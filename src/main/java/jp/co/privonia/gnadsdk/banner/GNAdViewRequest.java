/*
 * Validates a comma-separated list of numeric zone IDs, fetches banner ad tags for them in one
 * HTTP request on a background thread, and turns each valid entry into a 320x50 GNAdView. The
 * request URL comes from a GNRequest built in the constructor, and the setters forward test and
 * geolocation settings to it. loadAds parses the JSON ads array off the main thread, then posts to
 * the main looper, where views are created and the listener gets either the views or a failure.
 * The ad_loading flag keeps one load in flight and is cleared before either callback.
 */
package jp.co.privonia.gnadsdk.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URLDecoder;
import java.util.ArrayList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNRequest;
import jp.co.privonia.gnadsdk.common.GNUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 広告の読み取り情報を持つクラスです．
 */
public class GNAdViewRequest {
    private static final String TAG = "GNAdViewRequest";

    private static final String LOG_TAG = "GNAdSDK";

    private boolean ad_loading;

    private GNRequest req;

    private Context mContext;

    private GNAdViewRequestListener adListener = null;

    private final GNAdLogger log = GNAdLogger.getInstance();

    /**
     * @param ctx      コンテキスト
     * @param zoneIds  ゾーンID(複数のゾーンを読み取る場合は,で区切って記述)
     */
    public GNAdViewRequest(Context ctx, String zoneIds) {
        ad_loading = false;

        log.setManifestMetaData(ctx);

        // アプリID
        if (zoneIds == null || zoneIds.length() < 1) {
            throw new IllegalArgumentException("GNAdViewRequest: zoneids argument is empty." + "[E003]");
        }
        // アプリIDが数値か判定
        String[] zoneIds_arr = zoneIds.split(",");
        // Each piece must parse as an int. 12,34 passes and 12,ab throws E004. ,12 also fails
        // because its empty first piece does not parse, while 12, passes because split drops
        // trailing empty pieces.
        try {
            for (int i = 0; i < zoneIds_arr.length; i++) {
                Integer.parseInt(zoneIds_arr[i]);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("GNAdViewRequest: zoneid argument is not number." + "[E004]");
        }
        // context
        mContext = ctx;
        req = new GNRequest(log, mContext, zoneIds);
        req.setSdkBaseUrl("https://ads.example/yie/ld/ms");
        req.setSdkBaseUrlTest("");
    }

    /**
     * Builds one view per banner with a fixed 320x50 size and tap-and-flick touch type, and zeroes
     * the banner's cycle before it goes into the pager, so the banner objects are changed in
     * place. Each view keeps a back-reference to this request.
     */
    private GNAdView[] createAdviews(final ArrayList<GNBanner> banners)
    {
        final ArrayList<GNAdView> ret = new ArrayList<GNAdView>();
        for (final GNBanner banner : banners)
        {
            GNAdView view = new GNAdView(mContext, GNAdSize.W320H50, GNTouchType.TAP_AND_FLICK);
            banner.cycle = 0;
            view.setAppId(banner.zoneid);
            view.setLogPriority(log.getPriority());
            view.pager.addBanner(banner);

            view.adRequest = this;

            ret.add(view);
        }
        return ret.toArray(new GNAdView[ret.size()]);
    }

    // 広告読み込み失敗
    private void load_failed() {
        // ad_loading is cleared before the listener runs, so the listener may call loadAds again;
        // this also runs on the calling thread when the connectivity check fails.
        ad_loading = false;
        log.w(TAG, "load Failed!");
        if (adListener != null) {
            adListener.onGNAdViewsFailedToLoad();
        }
    }

    // 広告読み込み成功
    private void load_sucess(GNAdView[] ads) {
        ad_loading = false;
        log.i(TAG, "load Success");
        if (adListener != null) {
            adListener.onGNAdViewsLoaded(ads);
        }
    }

    public GNAdViewRequestListener getAdListener() {
        return this.adListener;
    }

    public Context getmContext()
    {return mContext;}

    /**
     * 広告の取得を実行する。
     *
     * @param act
     */
    public void loadAds(final Activity act) {
        // A call made while a load is in flight is only logged and dropped, and no callback
        // follows for it.
        if (ad_loading) {
            log.w(TAG, "ignore double launch!");
            return;
        }
        ad_loading = true;

        // 通信可能かチェック
        if (!GNUtil.isConnected(act)) {
            // With no connection the request fails at once on the calling thread, and no worker
            // thread starts.
            load_failed();
            return;
        }

        //バックグランドスレッドで実行するメイン作業
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Filled on the worker thread and read only in the main-thread post below, after
                // parsing has finished.
                final ArrayList<GNBanner> adList = new ArrayList<GNBanner>();//可変長

                // Network and decoding exceptions land in the outer catch, so adList keeps
                // whatever banners were added before the error.
                try {
                    String url = req.getBannerAdTagRequestURL();
                    log.i(TAG, "willStartLoadURL : " + url);
                    final String responseJson = GNUtil.getHttp(url, 10, GNUtil.getUA(null));

                    log.i(TAG, "didReceiveResponse : " + responseJson);
                    if (responseJson != null) {
                        // Json解析
                        try {
                            JSONObject json = new JSONObject(responseJson);
                            // A missing ads array, or a missing zoneid, cycle, browser_type,
                            // detectblank or js_tag in any entry, throws JSONException and ends
                            // the loop; banners already added are still delivered.
                            JSONArray ads_arr = json.getJSONArray("ads");
                            int len = ads_arr.length();

                            for (int i = 0; i < len; i++) {
                                JSONObject data = ads_arr.getJSONObject(i);
                                String zone_id = data.getString("zoneid");
                                int cycle = data.getInt("cycle");
                                int btype = data.getInt("browser_type");
                                boolean detectblank = data.getBoolean("detectblank");
                                // js_tag arrives URL-encoded. It is decoded as UTF-8 and wrapped
                                // in a page whose styles remove body margins and stretch images to
                                // full width.
                                String js_tag_data = "<html>"
                                        + "<head>"
                                        + "<style type=\"text/css\">"
                                        + "html, body{height: 100%;} body{padding: 0px; margin: 0px;}"
                                        + "img{width:100%; height: auto;} "
                                        + "</style>"
                                        + "</head>"
                                        + "<body>"
                                        + URLDecoder.decode(data.getString("js_tag"), "UTF-8")
                                        + "</body></html>";
                                int taglen = js_tag_data.length();
                                if (taglen < 1) continue;

                                GNBanner banner = new GNBanner(zone_id, cycle, btype, js_tag_data, detectblank);

                                JSONObject closeButton = data.optJSONObject("close_button");
                                if (closeButton != null) {
                                    String color = closeButton.optString("color", "");
                                    int width = closeButton.optInt("width", 0);
                                    int height = closeButton.optInt("height", 0);
                                    // The button shows only when all three values are usable.
                                    // Color #000 with width 20 and height 0 gives false, yet the
                                    // values are still copied onto the banner.
                                    banner.showCloseButton = !color.isEmpty() && width > 0 && height > 0;
                                    banner.closeButtonColor = color;
                                    banner.closeButtonWidth = width;
                                    banner.closeButtonHeight = height;
                                }
                                else
                                {
                                    banner.showCloseButton = false;
                                }

                                adList.add(banner);

                                log.i(TAG, "zoneid=" + zone_id);
                                log.i(TAG, "Ad content is: " + data);
                            }
                        } catch (JSONException jsone) {
                            log.w(TAG, "json parse error : " + jsone.toString());
                        }
                    }
                } catch (Exception e) {
                    log.w(TAG, "load error:", e);
                }

                //その後メインスレッドでUI描画作業
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // レスポンスの判定
                        if (adList.size() > 0) {
                            load_sucess(createAdviews(adList));
                        } else {
                            log.w(TAG, "GNAdViewRequest: There is no valid banner ad.");
                            // An empty list becomes a failure, whether it comes from a response
                            // with no ads, a parse error or a network error.
                            load_failed();
                        }
                    }
                });
            }
        });
        thread.start();//スレッド処理開始
    }

    /**
     * 広告リクエストのリスナを設定する。リスナを設定した後で広告リクエストを実行すること。
     *
     * @param listener
     */
    public void setAdListener(GNAdViewRequestListener listener) {
        // The listener is read when a load completes, not when it starts.
        this.adListener = listener;
    }

    /**
     * 広告リクエストのジオロケーション取得を有効にする。
     * @param enable
     */
    public void setGeoLocationEnable(boolean enable) {
        req.setGeoLocationEnable(enable);
    }

    /** SDKログレベルを設定する。
     *
     * @param priorityLevel
     */
    public void setLogPriority(int priorityLevel) {
        log.setPriority(priorityLevel);
    }

    /**
     * テストモードかどうか設定する。
     *
     * @param testMode
     */
    public void setTestMode(boolean testMode) {
        req.setTestMode(testMode);
    }

    /**
     * BASE_URL指定（テスト環境指定)
     *
     * @param base_url
     */
    public void setTestSdkBaseUrl(String base_url) {
        req.setTestSdkBaseUrl(base_url);
    }
}
