/*
 * Creates, configures and times out ad-network worker adapters for rewarded-video and fullscreen
 * interstitial zones, and relays their load, show, close and error events to a listener.
 * createWorker builds a subclass by reflection. The caller then sets a listener and calls setUp,
 * which copies zone and placement data into fields, lets the subclass prepare, and arms a
 * ten-second main-thread timeout. If getStatus() still reports INIT when the timeout fires, the
 * worker reports error 81001 as a load failure. requestImp sends each impression URL on its own
 * thread and updates the shared per-zone-type display counter.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.rewardvideo.GNSVideoRewardData;

/**
 * 広告アダプタ
 */
public abstract class GNSAdaptee {
    public static final String TAG = "Adaptee";

    /**
     * アダプタ広告通知のインターフェイス
     */
    public interface GNSAdapteeListener {
        void adapterDidReceiveAd(GNSAdaptee gnsAdaptee, Object any);
        void adapterDidShownAd(GNSAdaptee gnsAdaptee, Object any);
        void adapterDidCloseAd(GNSAdaptee gnsAdaptee, Object any);
        void didFailToLoadAdwithError(GNSException gnsException);
    }

    public interface GNSRewardVideoAdapteeListener extends GNSAdapteeListener {
        void didRewardUserWithReward(GNSAdaptee adaptee, Object any);
    }

    /**
     * INIT is set by setUp and is the only status the timeout acts on; TIMEOUT is set by
     * notifyTimeout.
     */
    public enum GNSAdapteeStatus {
        INIT,
        EXISTS,
        TIMEOUT,
    }

    /**
     * アダプタタイムアウト時間
     */
    static final long TIMEOUT_MS = 10000;

    /**
     * メディエーター
     */
    protected GNSAdMediator mGNSAdMediator;
    /**
     * メインアクティビティ
     */
    protected Activity mActivity;

    /**
     * ZONE ID
     */
    protected String mZoneId;
    /**
     * オプション
     */
    protected Bundle mOptions;
    /**
     * ユーザーエージェント
     */
    protected String mUserAgent;
    /**
     * ASID
     */
    protected String mAsid;

    /**
     * Google広告ID
     */
    protected String mGaid;
    /**
     * テストモード
     */
    protected boolean mIsTestMode;
    /**
     * Impression URL
     */
    protected ArrayList<String> mImpUrls;

    /**
     * Copied from the zone info in setUp; only subclasses read mType and mAmount.
     */
    protected String mType;
    protected double mAmount;
    /**
     * Counter reset interval in minutes, converted to milliseconds in requestImp.
     */
    protected int zoneinfoReset;
    protected GNSZoneInfo.ZoneType zoneType;
    protected GNSVideoRewardData mRewardData;

    protected GNAdLogger mLog = GNAdLogger.getInstance();
    /**
     * アダプタ広告通知のリスナー
     */
    protected GNSAdapteeListener mAdapteeListener;

    /**
     * Bound to the main looper, so the timeout check and notifyTimeout always run on the UI
     * thread, whatever thread setUp was called from.
     */
    private Handler mTimeoutHandler = new Handler(Looper.getMainLooper());

    protected GNSAdapteeStatus mStatus = GNSAdapteeStatus.INIT;

    /**
     * Returns null instead of throwing, so callers must check the result.
     */
    public static GNSAdaptee createWorker(GNSZoneInfoSource zoneInfoSource) {
        String className = "";

        GNAdLogger log = GNAdLogger.getInstance();
        try {
            if (zoneInfoSource.zoneType == GNSZoneInfo.ZoneType.RewardVideo) {
                // リワードアダプタ内のワーカークラス
                className = "jp.co.privonia.gnsrewardadapter." + zoneInfoSource.adapterClassName;
            } else if (zoneInfoSource.zoneType == GNSZoneInfo.ZoneType.FullscreenInterstitial) {
                // フルスクリーンインタースティシャルアダプタ内のワーカークラス
                className = "jp.co.privonia.gnsfullscreeninterstitialadapter." + zoneInfoSource.adapterClassName;
            }
            // If the zone type is neither RewardVideo nor FullscreenInterstitial, className stays
            // empty and this throws. The exception is caught and logged, and null is returned.
            Class<?> cls = Class.forName(className);
            // The subclass needs a public no-argument constructor, or getConstructor throws.
            Constructor<?> creator = cls.getConstructor();
            Object workerObject = creator.newInstance();
            // An object that is not a GNSAdaptee falls through to the failure log below and yields
            // null.
            if (workerObject instanceof GNSAdaptee)
                return (GNSAdaptee) workerObject;
        } catch (Exception e) {
            log.e(TAG, zoneInfoSource.adapterClassName + ":adaptee:" + e.getMessage());
        }
        log.e(TAG, zoneInfoSource.adapterClassName + ":Failed to load " + className);
        return null;
    }

    static void runTimeout(GNSAdaptee worker) {
        worker.notifyTimeout();
    }

    /**
     * Sets TIMEOUT before reporting, so a getStatus() backed by mStatus no longer reads INIT
     * afterwards.
     */
    private void notifyTimeout() {
        mLog.debug(TAG, getAdnetworkName() + ":timeout processing");
        mStatus = GNSAdapteeStatus.TIMEOUT;
        didFailToLoadAdwithError(new GNSException(getAdnetworkName(), 81001, null,
                mAsid));
    }

    /**
     * Arms a single pending timeout per worker. It is cancelled only by a later call here or by
     * destroy.
     */
    private void timeoutSetHandler() {
        mLog.debug(TAG, getAdnetworkName() + ":timeoutSetHandler after10 seconds timeout");

        // TIMEOUT_MS 以内に状態が INIT のままであれば、タイムアウトを通知する
        Runnable runnableTO = new Runnable() {
            @Override
            public void run() {
                // getStatus() is abstract, so what counts as "still loading" is decided by the
                // subclass.
                GNSAdapteeStatus status = getStatus();
                mLog.debug(TAG, getAdnetworkName() + ":timeout status=" + status);
                if (status == GNSAdapteeStatus.INIT) {
                    runTimeout(GNSAdaptee.this);
                } else {
                    mLog.debug(TAG, getAdnetworkName() + ":timeout no processing");
                }
            }
        };
        // Clears any timeout left by an earlier setUp, so that repeated setUp calls cannot stack
        // failure reports.
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mTimeoutHandler.postDelayed(runnableTO, TIMEOUT_MS);
    }

    /*
     * アダプタ広告ハンドル
     */
    protected abstract void setUpWorker();

    /**
     * Assigns every field before setUpWorker, so the subclass can read them while preparing. Call
     * setAdapterWorkerListener first, or the timeout error has no receiver.
     */
    public void setUp(
            Activity activity,
            String zoneId,
            GNSZoneInfo zoneInfo,
            GNSZoneInfoSource adnwPlacement,
            String userAgent,
            GNSAdMediator gnsAdMediator) {
        mActivity = activity;
        mGNSAdMediator = gnsAdMediator;
        mZoneId = zoneId;
        // Gives the subclass its network parameters as a Bundle, built from this placement's
        // parameters.
        mOptions = adnwPlacement.convertParamToBundle();
        mUserAgent = userAgent;
        mAsid = adnwPlacement.asid;
        mGaid = GNSPrefUtil.getGaid(mActivity);
        mIsTestMode = GNSEnv.getInstance().getAdnwTestMode();
        mImpUrls = adnwPlacement.impUrls;
        mType = zoneInfo.type;
        mAmount = zoneInfo.amount;
        zoneinfoReset = zoneInfo.zoneinfoReset;
        zoneType = zoneInfo.zoneType;
        this.setUpWorker();
        this.timeoutSetHandler();
        // Set after arming the timer. The runnable reads status ten seconds later, so this order
        // does not affect its check.
        mStatus = GNSAdapteeStatus.INIT;
    }

    /*
     * Impression通知
     */
    public void requestImp() {
        // Custom entries send no impressions and leave the display counter unchanged.
        if (isCustomEntry()) {
            return;
        }
        // Impression通知
        for (final String impUrl : mImpUrls) {
            // Each URL gets its own thread, because sendImpression blocks on network calls and
            // one-second retry sleeps.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GNSAladdinApiUtil.sendImpression(mActivity,
                            mZoneId, mAsid, mLog,
                            mUserAgent, mGaid, "", "", impUrl);
                }
            }).start();
        }
        // 表示回数を加算 リセット間隔は分単位
        String _zoneType = GNSZoneInfo.ZoneType.RewardVideo != zoneType ? zoneType.toString() : "video";
        // The key must match checkShowCntOver: RewardVideo counts under "video", other types under
        // their enum name. The reset interval is in minutes, e.g. zoneinfoReset 30 gives 30 *
        // 60000 = 1,800,000 ms.
        GNSMediationAdStartCnt.addCnt(mActivity, _zoneType, zoneinfoReset * 60000L);
    }

    /*
     * 終了通知
     */
    public void requestFinished() {
        // Custom entries skip the finished call, as with requestImp.
        if (isCustomEntry()) {
            return;
        }
        // 終了通知
        new Thread(new Runnable() {
            @Override
            public void run() {
                GNSAladdinApiUtil.sendFinished(mZoneId, mAsid, mLog, mUserAgent, mGaid, "");
            }
        }).start();
    }

    /*
     * カスタムエントリかどうかのチェック
     */
    public boolean isCustomEntry() {
        // For example, asid "custom_abc" returns true, while a null asid returns false.
        return mAsid != null && mAsid.startsWith("custom_");
    }

    /*
     * プリロード
     */
    public void preload() {
    }

    /*
     * スタート
     */
    public void start() {
    }

    /*
     * ストップ
     */
    public void stop() {
    }

    /*
     * 再開
     */
    public void resume(Activity activity) {
    }

    /**
     * Forwards resume to the mediator only once setUp has supplied one.
     */
    public void mediatorResume() {
        if (mGNSAdMediator != null) {
            mGNSAdMediator.resume();
        }
    }

    /*
     * 一時停止
     */
    public void pause() {
    }

    /*
     * 広告ネットワーク名
     */
    public abstract String getAdnetworkName();

    /**
     * ロードできるかどうかフラグ
     *
     * @return True / False
     */
    public abstract boolean isEnable();

    /*
     * ロード済みチェック
     */
    public abstract boolean canShow();

    public abstract GNSAdapteeStatus getStatus();

    /**
     * *アダプタ広告取得成功通知
     *
     * @param adaptee アダプタ
     * @param ad      広告
     */
    public void adapterDidReceiveAd(final GNSAdaptee adaptee, final Object ad) {
        // Delivered on the caller's thread, unlike shown and close, which are posted to the UI
        // thread.
        if (mAdapteeListener != null) {
            mLog.debug(TAG, getAdnetworkName() + ":advertisement loading Success");
            mAdapteeListener.adapterDidReceiveAd(adaptee, ad);
        }
    }

    /**
     * *アダプタ広告描画通知
     *
     * @param adaptee アダプタ
     * @param ad      広告
     */
    public void adapterDidShownAd(final GNSAdaptee adaptee, final Object ad) {
        // Without an activity there is no UI thread to post to, so the event is dropped.
        if (mActivity != null && mAdapteeListener != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable, because the listener may be replaced or
                    // set to null before the post runs.
                    if (mAdapteeListener != null) {
                        mAdapteeListener.adapterDidShownAd(adaptee, ad);
                    }
                }
            });
        }
    }

    /**
     * *アダプタ広告クローズ通知
     *
     * @param adaptee アダプタ
     * @param ad      広告
     */
    public void adapterDidCloseAd(final GNSAdaptee adaptee, final Object ad) {
        if (mActivity != null && mAdapteeListener != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapteeListener != null) {
                        mAdapteeListener.adapterDidCloseAd(adaptee, ad);
                    }
                }
            });
        }
    }

    /*
     * アダプタ広告取得エラー通知
     */
    public void didFailToLoadAdwithError(GNSException exception) {
        // Runs on the caller's thread; for a timeout, that is the main looper. Without a listener,
        // the failure is not logged either.
        if (mAdapteeListener != null) {
            mLog.debug(TAG, getAdnetworkName() + ":advertisement loading Failed." +
                    exception.getMessage() + " asid=" + exception.getAdsourceId());
            mAdapteeListener.didFailToLoadAdwithError(exception);
        }
    }

    /*
     * 広告表示
     */
    public abstract void show();

    /*
     * アダプタのリソースを開放
     */
    public void destroy() {
        // Cancels the pending timeout, so a destroyed worker never reports a timeout failure.
        mTimeoutHandler.removeCallbacksAndMessages(null);
    }

    public void setAdapterWorkerListener(GNSAdapteeListener listener) {
        mAdapteeListener = listener;
    }

    public void saveAdapterVersion(String version) {
        // Needs setUp to have run first, because it reads mActivity and zoneType.
        GNSPrefUtil.saveAdapterVersion(mActivity, zoneType.toString(), version);
    }

    /**
     * Subclasses with reward data override this; the base returns null.
     */
    public GNSVideoRewardData getVideoRewardData() {
        return null;
    }
}
