/*
 * Fetches zone info on this instance's own worker thread and delivers the outcome on the main
 * thread. execGetZoneInfo or forceUpdate posts fetch to the worker. fetch calls
 * GNSAladdinApiUtil.getZoneInfo, turns a non-OK status into code 1011 and a JSON error into 9001,
 * and clears mFetching. It then posts to the main looper, where the listener set at that moment
 * gets updateSuccess or updateFail. As a side effect, parse picks the matching zone and stores its
 * preload flag and show rate through GNSPrefUtil. destroy drops the listener and stops the worker
 * looper, so no answer reaches the app after that.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;
import jp.co.privonia.gnadsdk.common.GNSLocation;
import jp.co.privonia.gnadsdk.inspector.GNSNetworkSdkMap;

/**
 * Fetches a zone's information from the ad server on a worker thread, parses it, stores its
 * preload flag and show rate, and answers the listener on the main thread.
 *
 * Response: {"zones":[{"zoneid":"123","zone_type":10,"limit":0,"reset":60,"preload":false,
 * "rate":100,"reward_type":"coin","reward_amount":1,"mediation_adnws":[{"class":"GNSAdapter..",
 * "parameter":{"external_link_id":"..","external_link_media_id":".."},"imps":[".."],"asid":"..",
 * "name":".."}]}]} (zone_type 9 = reward video, 10 = fullscreen interstitial).
 */
public class GNSZoneGetCommand {

    private static final String TAG = "ZoneGetCommand";

    public interface GNSZoneGetCommandListener {
        void updateSuccess(GNSZoneInfo zoneInfo);

        void updateFail(int code, String message, Exception exception);
    }

    private final Activity mActivity;
    private final String mUserAgent;
    private final GNAdLogger mLog;
    private final Handler mWorker;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because these are set from the caller's thread and read on the worker and main
     * threads.
     */
    private volatile String mZoneId;
    private volatile String mZoneInfoUrl = "";
    private volatile GNSZoneGetCommandListener mListener;
    /**
     * Guarded by this object's monitor: the synchronized methods and the block in fetch.
     */
    private boolean mFetching = false;

    public GNSZoneGetCommand(Activity activity, String zoneId, String userAgent) {
        mActivity = activity;
        mZoneId = zoneId;
        mUserAgent = userAgent;
        mLog = GNAdLogger.getInstance();
        // Each command gets its own thread, which keeps running until destroy quits its looper.
        HandlerThread thread = new HandlerThread("gns_zone_get");
        thread.start();
        mWorker = new Handler(thread.getLooper());
    }

    public void setZoneGetCommandListener(GNSZoneGetCommandListener listener) {
        mListener = listener;
    }

    public void setZoneId(String zoneId) {
        mZoneId = zoneId;
    }

    public void setZoneInfoUrl(String url) {
        mZoneInfoUrl = url;
    }

    /**
     * Starts a fetch unless one is already running.
     */
    public synchronized void execGetZoneInfo() {
        // A second call while a fetch is pending is dropped, not queued.
        if (mFetching) {
            mLog.debug(TAG, "zone info fetch already running");
            return;
        }
        forceUpdate();
    }

    /**
     * Starts a fetch even if one is running.
     */
    public synchronized void forceUpdate() {
        // The worker is a single thread, so forced fetches run one after another. mFetching goes
        // false when the first one ends, even if another is still queued.
        mFetching = true;
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
    }

    public void destroy() {
        mListener = null;
        // quitSafely lets messages that are already due finish, then ends the thread.
        mWorker.getLooper().quitSafely();
    }

    private void fetch() {
        // Blocking network call; it runs here on the worker thread, never on the main thread.
        GNSAladdinApiUtil.WebAPIResult result = GNSAladdinApiUtil.getZoneInfo(mActivity, mZoneInfoUrl, mZoneId,
                mLog, mUserAgent, new GNSLocation(), true);
        GNSZoneInfo zoneInfo = null;
        int code = 0;
        String message = null;
        Exception exception = null;
        // Any status other than HTTP_OK, for example 404, gives code 1011 with the message
        // "status=404".
        if (result.returnCode != GNSHttpConnection.HTTP_OK) {
            code = 1011;
            message = "zone info request failed, status=" + result.returnCode;
        } else {
            try {
                // parse also throws JSONException when "zones" is missing or a source lacks
                // "class" or "asid".
                zoneInfo = parse(result.response);
            } catch (JSONException e) {
                code = 9001;
                message = "zone info unreadable: " + e.getMessage();
                exception = e;
            }
        }
        synchronized (this) {
            mFetching = false;
        }
        // Final copies so the main-thread Runnable can capture the result.
        final GNSZoneInfo info = zoneInfo;
        final int failCode = code;
        final String failMessage = message;
        final Exception failException = exception;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read once, so a destroy between the check and the call cannot
                // cause a null call.
                GNSZoneGetCommandListener listener = mListener;
                if (listener == null) {
                    return;
                }
                // Any parsed info counts as success, even an empty zone list, which gives zoneid 0
                // and no sources.
                if (info != null) {
                    listener.updateSuccess(info);
                } else {
                    listener.updateFail(failCode, failMessage, failException);
                }
            }
        });
    }

    private GNSZoneInfo parse(String response) throws JSONException {
        JSONArray zones = new JSONObject(response).getJSONArray("zones");
        GNSZoneInfo info = new GNSZoneInfo();
        // An empty list returns the default info before the preferences are written, so the stored
        // preload flag and rate stay as they were.
        if (zones.length() == 0) {
            return info;
        }
        // the requested zone, or the first one
        JSONObject zone = zones.getJSONObject(0);
        // Matching compares the "zoneid" text with mZoneId. For a request of "456" with zones 123
        // and 456 the second is used; with no match the first is used.
        for (int i = 0; i < zones.length(); i++) {
            if (zones.getJSONObject(i).optString("zoneid").equals(mZoneId)) {
                zone = zones.getJSONObject(i);
                break;
            }
        }
        // optInt also converts a numeric string, so "123" becomes 123.
        info.zoneid = zone.optInt("zoneid", 0);
        int zoneType = zone.optInt("zone_type", 0);
        // 9 maps to RewardVideo, 10 to FullscreenInterstitial, and any other value to None.
        info.zoneType = zoneType == 9 ? GNSZoneInfo.ZoneType.RewardVideo
                : zoneType == 10 ? GNSZoneInfo.ZoneType.FullscreenInterstitial : GNSZoneInfo.ZoneType.None;
        info.zoneinfoLimit = zone.optInt("limit", 0);
        info.zoneinfoReset = zone.optInt("reset", 0);
        info.type = zone.optString("reward_type", "");
        info.amount = zone.optDouble("reward_amount", 0);

        JSONArray adnws = zone.optJSONArray("mediation_adnws");
        for (int i = 0; adnws != null && i < adnws.length(); i++) {
            JSONObject adnw = adnws.getJSONObject(i);
            GNSZoneInfoSource source = new GNSZoneInfoSource();
            // getString throws when "class" is absent, which fails the whole parse with code 9001.
            source.adapterClassName = adnw.getString("class");
            // When "name" is absent, the network name comes from GNSNetworkSdkMap using the
            // adapter class name.
            source.adnetworkName = adnw.optString("name", GNSNetworkSdkMap.extractNetworkName(source.adapterClassName));
            source.asid = adnw.getString("asid");
            JSONObject parameter = adnw.optJSONObject("parameter");
            // The parameter object is kept as JSON text for convertParamToBundle; when it is
            // absent the text is "".
            source.param = parameter != null ? parameter.toString() : "";
            source.zoneType = info.zoneType;
            JSONArray imps = adnw.optJSONArray("imps");
            for (int j = 0; imps != null && j < imps.length(); j++) {
                source.impUrls.add(imps.getString(j));
            }
            info.zoneInfoSourceArray.add(source);
        }

        // kept for the next requests: the mediator reads them before fetching
        String zoneTypeKey = info.zoneType == GNSZoneInfo.ZoneType.RewardVideo ? "" : info.zoneType.toString();
        // A zone type of None is stored under the key "None".
        GNSPrefUtil.savePreloadFlag(mActivity, zoneTypeKey, zone.optBoolean("preload", false));
        GNSPrefUtil.saveShowRate(mActivity, zoneTypeKey, zone.optInt("rate", 100));
        mLog.debug(TAG, "zone " + info.zoneid + " sources=" + info.zoneInfoSourceArray.size());
        return info;
    }
}
