/*
 * Sends blocking HTTP GET calls and wraps the HTTP status and body in a WebAPIResult. getZoneInfo
 * builds the zone-info request URL from device, app, advertising-ID, locale and location values
 * plus the last value from randomRate100, then fetches it through callGetWebAPI. sendImpression
 * hits an impression URL through the same call and retries on any non-OK status. Every method
 * blocks on the network, so callers such as GNSAdaptee run them on worker threads.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;
import jp.co.privonia.gnadsdk.common.GNSLocation;
import jp.co.privonia.gnadsdk.common.GNSTermUtil;

import org.json.JSONArray;

/**
 * Aladdin API呼び出し
 */
public class GNSAladdinApiUtil {
    public static final String TAG = "Api";

    private static final int SHORT_TIMEOUT_TIME = 2000;// 2秒
    private static final int LONG_TIMEOUT_TIME = 5000;// 5秒

    /**
     * Defaults stand for "no answer": returnCode -2 survives when a GNSException escapes before a
     * status is read, and response stays empty unless the status is HTTP_OK. Nothing here assigns
     * array.
     */
    public static class WebAPIResult {
        public String response = "";
        public JSONArray array = null;
        public int returnCode = -2;
    }

    /*
     * リクエスト
     *
     * @param url String
     * @param logger GNAdLogger
     * @param userAgent String ユーザエージェント
     * @return WebAPIResult
     */
    public static WebAPIResult callGetWebAPI(String url, GNAdLogger logger, String userAgent,
                                             boolean isLongTimeout) {
        // Created before the try, so a result is returned even when the connection throws.
        WebAPIResult apiResult = new WebAPIResult();
        try {
            GNSHttpConnection con = new GNSHttpConnection();
            con.setUrl(url);
            // The same limit applies to connecting and to reading: 5000 ms each when long, 2000 ms
            // each when short.
            if (isLongTimeout) {
                con.setConnectTimeout(LONG_TIMEOUT_TIME).setReadTimeout(LONG_TIMEOUT_TIME);
            } else {
                con.setConnectTimeout(SHORT_TIMEOUT_TIME).setReadTimeout(SHORT_TIMEOUT_TIME);
            }
            // A null or empty user agent leaves the connection's own header in place.
            if (userAgent != null && userAgent.length() > 0) {
                con.setUserAgent(userAgent);
            }
            con.execGet();
            // レスポンスに応じて処理を行う
            apiResult.returnCode = con.getStatusCode();
            // The body is read only on HTTP_OK; for any other status, response stays "".
            if (apiResult.returnCode == GNSHttpConnection.HTTP_OK) {
                apiResult.response = con.getBody();
                logger.debug(TAG, "apiResult.response=" + apiResult.response);
            } else {
                logger.debug_e(TAG, "STATUS_CODE=" + apiResult.returnCode);
            }

        } catch (GNSException e) {
            // 例外発生時
            logger.debug_e(TAG, e.getMessage());
        }

        return apiResult;
    }

    /*
     * ゾーン情報取得
     */
    public static WebAPIResult getZoneInfo(Context context, String apiURL,
                                               String apiZoneId, GNAdLogger logger,
                                               String userAgent, GNSLocation gnsLocation,
                                               boolean isLongTimeout) {
        Locale loc = Locale.getDefault();

        // The appendQueryParameter calls below each URL-encode their value.
        Uri.Builder uri = Uri.parse(apiURL).buildUpon(); // 必要な情報を付与してリクエスト
        String carrie = GNSTermUtil.getCarrier(context);
        Point displaySize = GNSTermUtil.getDisplaySize(context);

        uri.appendQueryParameter("ver",
                "8.9.0");
        uri.appendQueryParameter("zoneid",
                apiZoneId);
        // 配信エラーチェック オプション
        uri.appendQueryParameter("tkf", "1");
        // 配信制限ファクター接続キャリア
        if (carrie.length() > 0) {
            // Omitted when the carrier string is empty.
            uri.appendQueryParameter("carr", carrie);
        }
        // 配信制限ファクター広告ID
        uri.appendQueryParameter("idfa",
                GNSPrefUtil.getGaid(context));
        // 配信制限ファクターGoogle広告IDの制限状態
        Boolean isLimitTracking = GNSPrefUtil.getGaidIsLimitTracking(context);
        // Limit-tracking on sends "0", off sends "1".
        uri.appendQueryParameter("adtk",
                (isLimitTracking) ? "0" : "1");
        // ユーザーエージェント
        uri.appendQueryParameter("ua", userAgent);
        // 配信制限ファクター機種名
        uri.appendQueryParameter("dvmd", Build.MODEL);
        // 配信制限ファクターパッケージ名
        uri.appendQueryParameter("apid",
                GNSTermUtil.getPkgnm(context));
        // 配信制限ファクター言語設定
        uri.appendQueryParameter("lang",
                loc.getLanguage());
        // 配信制限ファクターアプリ名
        uri.appendQueryParameter("apnm",
                GNSTermUtil.getApnm(context));
        // 配信制限ファクター抽選乱数
        uri.appendQueryParameter("ran",
                String.valueOf(GNSMediationAdTerm.getLastRandomRate100()));

        // 配信制限ファクター解像度
        if (displaySize.x > 0 && displaySize.y > 0) {
            // Sent only when both dimensions are positive, so a partial size is never sent.
            uri.appendQueryParameter("scw",
                    String.valueOf(displaySize.x));
            uri.appendQueryParameter("sch",
                    String.valueOf(displaySize.y));
        }
        // Latitude and longitude are sent together only when both are non-empty.
        if (gnsLocation.latitude.length() > 0
                && gnsLocation.longitude.length() > 0) {
            // 配信制限ファクター緯度
            uri.appendQueryParameter("lati",
                    gnsLocation.latitude);
            // 配信制限ファクター経度
            uri.appendQueryParameter("long",
                    gnsLocation.longitude);
        }

        logger.debug(TAG, "apiZoneId=" + apiZoneId);
        logger.debug(TAG, "apiurl=" + uri.build().toString());
        // The zone-info request always uses the 5-second timeouts.
        return callGetWebAPI(uri.build().toString(), logger, userAgent, true);
    }

    /*
     * 終了通知
     */
    public static void sendFinished(String zoneId, String asid, GNAdLogger logger,
                                    String mUserAgent, String gaid, String mViewAreaId) {
    }

    /*
     * Impression送信 失敗時は最大3回リトライ
     */
    public static void sendImpression(Context context, String apiZoneId, String mAsid, GNAdLogger logger,
                                       String mUserAgent, String mGaid, String mViewAreaId, String orderId, String impUrl) {

        String url = impUrl;

        // At most four requests in total: this one, then up to three retries below.
        WebAPIResult webApiResult = callGetWebAPI(url, logger, mUserAgent, true);
        logger.debug(TAG, "send impurl=" + impUrl);
        if (webApiResult.returnCode != GNSHttpConnection.HTTP_OK) {
            // The retries are one second apart and stop at the first HTTP_OK. For example,
            // failure, failure, then OK makes three requests and sleeps two seconds.
            for (int i = 1; i <= 3; i++) {
                try {
                    TimeUnit.SECONDS.sleep(1);
                    webApiResult = callGetWebAPI(url, logger, mUserAgent, true);
                    logger.debug(TAG, "send retry impurl=" + impUrl);
                    if (webApiResult.returnCode == GNSHttpConnection.HTTP_OK) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the retries at once; the impression is abandoned without
                    // further attempts.
                    break;
                }
            }
        }

    }
}
