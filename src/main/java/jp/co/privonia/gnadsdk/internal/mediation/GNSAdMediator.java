/*
 * Loads and shows mediated video ads for one zone. loadRequest checks a random draw against a
 * stored show rate, clears the worker list, picks a GNSIMediator by connection state, and asks
 * GNSZoneGetCommand for zone info. The command's listener passes accepted zone info to the active
 * mediator, or retries on a private handler thread with growing delays. The mediator shares the
 * handler, worker list and playable list, and fills mPlayableList; show() takes one adaptee from
 * it through getPlayableWorker. Lifecycle calls set mState, which needTaskStop reads to cancel
 * retries, and results go through notifyAd to executeCallbackListener.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNUtil;

public class GNSAdMediator {

    public static final String TAG = "Mediator";
    protected Activity mActivity;
    protected String mZoneId;
    protected String mZoneInfoUrl;

    private String mUserAgent;
    /**
     * Adaptees ready to play. Each mediator gets this same list object in init and fills it;
     * getPlayableWorker removes entries, and getPlayableList returns the list itself.
     */
    protected LinkedList<GNSAdaptee> mPlayableList;
    /**
     * Adaptees of the current load, shared with every mediator through init. It is cleared at the
     * start of each load and on destroy.
     */
    protected ArrayList<GNSAdaptee> mWorkerList;
    protected GNSAdaptee.GNSAdapteeListener mWorkerListener;
    protected GNAdLogger mLog;

    /**
     * Chooses the preference key for show rate and preload flag: RewardVideo uses an empty key,
     * any other type uses its toString. updateSuccess overwrites it with the type from each zone
     * response.
     */
    protected GNSZoneInfo.ZoneType mZoneType = GNSZoneInfo.ZoneType.RewardVideo;

    protected GNSZoneGetCommand mZoneGetCommand;

    /**
     * Zone info from the last response that reached an active mediator; the order of its
     * zoneInfoSourceArray ranks adaptees in getPlayableWorker.
     */
    GNSZoneInfo responseZoneInfo = new GNSZoneInfo();
    protected GNSIMediator mMediator;
    /**
     * Caches one mediator per connection state value, so later loads on the same state reuse that
     * mediator and the flags it holds.
     */
    private HashMap<Integer, GNSIMediator> mMediatorMap;
    /**
     * Runs on the HandlerThread started in the constructor; it is also handed to every mediator,
     * and destroy quits its looper.
     */
    private Handler mHandler;
    /**
     * Copied into the mediator on each execMediator call, and set back to true whenever an ad is
     * taken from the playable list.
     */
    private boolean mNeedNotify;
    private boolean mReloadForReturn = false;
    private int mZoneInfoRetryCount;
    /**
     * Ad source id taken from the last success notification; getPlayableWorker returns this ad
     * first, and loadRequest resets it to null.
     */
    String mNotifiedAsid = null;

    /**
     * Set to true by show(), even when no ad was found, and reset to false by start() and
     * resume().
     */
    public boolean mPrevPlaying;

    public enum MediatorCycleState {
        INIT,
        START,
        RESUME,
        PAUSE,
        STOP,
        DESTROY,
    }

    private MediatorCycleState mState;

    public enum MediatorNotifyStatus {
        SUCCESS,
        FAIL,
    }
    /**
     * 広告読み込みステータス
     */
    private boolean mPreloadStarting;
    /**
     * True from an accepted loadRequest until show(), a failure notification or a rejected load;
     * while it is true, further loadRequest calls return at once.
     */
    public boolean getPreloadStarting() {return mPreloadStarting; }
    public void setPreloadStarting(boolean flag) { mPreloadStarting = flag; }

    /**
     * Only cleared in this class. resume() reloads only when both this flag and the preload flag
     * are true.
     */
    public boolean getReloadForReturn() {return mReloadForReturn; }
    public void setReloadForReturn(boolean flag) { mReloadForReturn = flag; }

    public LinkedList<GNSAdaptee> getPlayableList(){
        return mPlayableList;
    }

    /**
     * Starts the handler thread at once, so each instance keeps a running thread until destroy
     * quits it. Zone results are not delivered until start() registers the listener.
     */
    public GNSAdMediator(Activity activity, String zoneId, String userAgent) {
        this.mActivity = activity;
        this.mZoneId = zoneId;
        this.mUserAgent = userAgent;
        this.mLog = GNAdLogger.getInstance();
        mZoneGetCommand = new GNSZoneGetCommand(mActivity, mZoneId, mUserAgent);
        final HandlerThread handlerThread = new HandlerThread("gns_mediation_ad");
        handlerThread.start();
        this.mHandler = new Handler(handlerThread.getLooper());
        mWorkerList = new ArrayList<>();
        mPlayableList = new LinkedList<>();
        mMediatorMap = new HashMap<>();
        mNeedNotify = true;
        mState = MediatorCycleState.INIT;
        setPreloadStarting(false);
        mLog.debug(TAG, "Load request in progress flag off GNSAdMediator()");
    }

    private GNSZoneGetCommand.GNSZoneGetCommandListener mZoneGetCommandListener = new GNSZoneGetCommand.GNSZoneGetCommandListener() {

        @Override
        public void updateSuccess(GNSZoneInfo zoneInfo) {
            // A null result is dropped: no retry, no notification, and the preload flag stays on.
            if (zoneInfo == null) {
                return;
            }
            mZoneType = zoneInfo.zoneType;

            // When checkShowCntOver returns true the load fails with 10531. Each exception is
            // thrown and caught locally only to get an instance to pass to notifyAd.
            if (GNSMediationAdTerm.checkShowCntOver(mActivity, zoneInfo)) {
                GNSException gnsException;
                try {
                    throw new GNSException("Privonia", 10531);
                } catch (GNSException e) {
                    gnsException = e;
                }
                notifyAd(MediatorNotifyStatus.FAIL, gnsException);
                return;
            }
            if (zoneInfo.zoneid == 0) {
                GNSException gnsException;
                try {
                    throw new GNSException("Privonia", 1201);
                } catch (GNSException e) {
                    gnsException = e;
                }
                notifyAd(MediatorNotifyStatus.FAIL, gnsException);
                return;
            }

            // Zone info is stored and forwarded only while a mediator is active; otherwise it is
            // dropped without a notification.
            if (mMediator != null) {
                responseZoneInfo = zoneInfo;
                mLog.debug(TAG, "Get ZoneInfo from API");
                mMediator.setZoneInfo(zoneInfo);
            }
        }

        @Override
        public void updateFail(int code, String message, Exception exception) {
            mLog.i(TAG, "Zone data is missing " + mZoneInfoRetryCount + " " + message);
            // Starting from 1, failures at counts 1 to 5 each schedule a retry, waiting 2, 3, 4, 5
            // and 6 seconds (20 s in all). The sixth failure finds count 6 and reports failure.
            if (mZoneInfoRetryCount <= 5) {
                // In STOP or DESTROY neither a retry nor a failure is sent, so the preload flag
                // stays on.
                if (needTaskStop() == false) {
                    mLog.i(TAG, "Start re-acquiring ZoneInfo");
                    mZoneInfoRetryCount++;
                    // The delay grows with the retry count, which loadRequest sets to 1: the
                    // first failure of each load moves the count from 1 to 2 and waits 2000 ms.
                    // Once the count passes 5, the load is reported as failed with 1101.
                    mHandler.postDelayed(mZoneInfoRetryTask, 1000 * mZoneInfoRetryCount);
                }
            } else {
                GNSException gnsException;
                try {
                    throw new GNSException("Privonia", 1101);
                } catch (GNSException e) {
                    gnsException = e;
                }
                notifyAd(MediatorNotifyStatus.FAIL, gnsException);
            }
        }
    };

    private Runnable mZoneInfoRetryTask = new Runnable() {
        @Override
        public void run() {
            // The state is checked again when the task runs, because stop() or destroy() may come
            // during the delay. A retry calls forceUpdate, not execGetZoneInfo.
            if (needTaskStop() == true) {
                mLog.i(TAG, "Quit ZoneInfoRetryTask");
                return;
            }
            if (mZoneGetCommand != null)
                mZoneGetCommand.forceUpdate();
        }
    };

    /**
     * Synchronized on the same monitor as notifyAd, so choosing and starting a mediator never
     * interleaves with a notification.
     */
    private synchronized void chooseExecMediator() {
        execMediator(chooseMediator());
    }

    /**
     * A cached mediator for the current connection state is returned as is. Otherwise a connection
     * type set in GNSEnv ("imt" or "wifi") takes precedence. Without it, state 1 picks
     * GNSMediatorWifi only when the preload preference for the zone type is set; every other state
     * picks GNSMediatorImt.
     */
    private GNSIMediator chooseMediator() {
        mLog.debug(TAG, "mediator choose start");

        int connectState = GNUtil.getConnectionState(mActivity);
        mLog.debug(TAG, "mediator connectState:" + connectState);

        GNSIMediator mediator = mMediatorMap.get(connectState);
        if (null == mediator) {
            if (GNSEnv.getInstance().getConnectionType() != null) {
                switch (GNSEnv.getInstance().getConnectionType()) {
                    case "imt":
                        mediator = new GNSMediatorImt();
                        mLog.i(TAG, "carrier connection");
                        break;
                    case "wifi":
                        mediator = new GNSMediatorWifi();
                        mLog.i(TAG, "wifi connection");
                        break;
                }
            } else {
                switch (connectState) {
                    case 1:
                        mLog.i(TAG, "wifi connection");

                        String zoneType = "";
                        if (!mZoneType.equals(GNSZoneInfo.ZoneType.RewardVideo)) {
                            zoneType = mZoneType.toString();
                        }
                        if (GNSPrefUtil.getPreloadFlag(mActivity, zoneType)) {
                            mLog.debug(TAG, "Simultaneous access to adnetwork");
                            mediator = new GNSMediatorWifi();
                        } else {
                            mLog.debug(TAG, "Do not access adnetwork at the same time");
                            mediator = new GNSMediatorImt();
                        }
                        break;
                    default:
                        mediator = new GNSMediatorImt();
                        mLog.i(TAG, "carrier connection");
                        break;
                }
            }
            // init runs only for a newly built mediator and shares the handler, both lists, the
            // worker listener and this object with it.
            mediator.init(mActivity, mZoneId, mUserAgent, mHandler, mWorkerList, mPlayableList, mWorkerListener, this);
        }
        mMediatorMap.put(connectState, mediator);

        return mediator;
    }

    /**
     * 広告記憶リストクリア処理
     * mWorkerList sdkクラスのリスト、zoneinfoは、広告記憶ミディエーターが保持
     *
     */
    private void clearWorkerMediatorList() {
        mLog.debug(TAG, "clearWorkerMediatorList");
        // With no workers the zone info held by the mediator is kept as well.
        if (0 == mWorkerList.size()) {// 広告処理がない場合処理行わない
            return;
        }
        // 広告リストを毎回更新
        mLog.debug(TAG, "Clear the work list once to reload the API");

        if (mMediator != null) {
            // The mediator's zone info is reset only while it is not fetching playable ads, so a
            // fetch in progress keeps its data.
            if(false == mMediator.getPlayableGettingFlag()){
                mLog.debug(TAG, "Play standby Because AD processing is not in progress, clear API Zone information in order to read API again");
                mMediator.resetZoneInfo();

            }
            else {
                mLog.debug(TAG, "Do not clear Zone information as playback standby AD processing is in progress");
            }
        }
        // Mediators hold this same list object, so they see the clear.
        mWorkerList.clear();
    }

    /**
     * 再生可能状態の取得中フラグをミディエーターごとに見て判断する(playingGetting)
     *
     */
    private void execMediator(GNSIMediator mediator) {
        // A reused mediator keeps its state. In both branches the zone request is skipped while
        // the playable-getting flag is set, but start() still runs. A different mediator causes
        // the previous one to be stopped before the switch.
        if (mMediator == mediator) {
            mLog.debug(TAG, "mediator no change, ad request");
            //Set the callback flag based on whether it is playable or not
            mMediator.setNeedNotify(mNeedNotify);
            if(false == mMediator.getPlayableGettingFlag())
                mZoneGetCommand.execGetZoneInfo();
            mMediator.start();
        } else {
            mLog.debug(TAG, "mediator create");
            if (mMediator != null) {
                mMediator.stop();
            }

            mMediator = mediator;

            mMediator.setNeedNotify(mNeedNotify);
            //Do not execute if playing get acquisition
            if(false == mMediator.getPlayableGettingFlag())
                mZoneGetCommand.execGetZoneInfo();
            mMediator.start();
        }
    }

    /**
     * ミディエーター処理開始
     *
     */
    public void start() {
        mState = MediatorCycleState.START;
        mPrevPlaying = false;

        // Zone results reach mZoneGetCommandListener only after this call; stop() removes it
        // again.
        mZoneGetCommand.setZoneGetCommandListener(mZoneGetCommandListener);

        for (GNSAdaptee worker : mWorkerList) {
            if (worker != null) {
                worker.start();
            }
        }
    }

    /**
     * ミディエーター処理停止
     *
     */
    public void stop() {
        // STOP makes any retry still waiting on the handler return without work, and removing the
        // listener drops late zone responses.
        mState = MediatorCycleState.STOP;

        if (mZoneGetCommand != null) {
            mZoneGetCommand.setZoneGetCommandListener(null);
        }

        if (mMediator != null) {
            mMediator.stop();
        }

        for (GNSAdaptee worker : mWorkerList) {
            if (worker != null) {
                worker.stop();
            }
        }
    }

    /**
     * リソース開放
     *
     */
    public void destroy() {
        mState = MediatorCycleState.DESTROY;

        // Teardown errors are only logged; the handler cleanup below runs either way. After the
        // looper quits, work posted to mHandler no longer runs, including retries.
        try {
            if (mZoneGetCommand != null) {
                mZoneGetCommand.destroy();
            }
            if (mMediator != null) {
                mMediator.destroy();
            }

            for (GNSAdaptee worker : mWorkerList) {
                if (worker != null) {
                    worker.destroy();
                }
            }
            mPlayableList.clear();
            mWorkerList.clear();
        } catch (Exception e) {
            mLog.debug_w(TAG, e.getMessage());
        }
        mHandler.removeCallbacks(mZoneInfoRetryTask);
        mHandler.getLooper().quit();
    }

    /**
     * アクテビティレジューム時の処理
     *
     */
    public void resume() {
        mState = MediatorCycleState.RESUME;
        mPrevPlaying = false;
        for (GNSAdaptee worker : mWorkerList) {
            if (worker != null) {
                worker.resume(mActivity);
            }
        }

        // A reload happens only when a load was in progress and the reload-for-return flag is set.
        // That flag is cleared first, so one resume restarts the load only once.
        if (getPreloadStarting()) {
            mLog.debug(TAG, "Return from the background and confirm load request restart");
            if (getReloadForReturn()) {
                mLog.debug(TAG, "******Resume from the background and resume the load request******");
                setReloadForReturn(false);

                clearWorkerMediatorList();
                chooseExecMediator();
            }
            else{
                mLog.debug(TAG, "It is not returning from the background");
            }
        }
    }

    /**
     * アクテビティーポーズ時の処理
     *
     */
    public void pause() {
        // Unlike stop(), PAUSE leaves the listener registered and does not make needTaskStop
        // return true, so zone retries continue.
        mState = MediatorCycleState.PAUSE;
        if (mMediator != null) {
            mMediator.pause();
        }
        for (GNSAdaptee worker : mWorkerList) {
            if (worker != null) {
                worker.pause();
            }
        }
    }

    /**
     * 現在有効なミディエーター設定
     *
     * mMediator にアクセスしているメソッドがあるため、mMediator を別インスタンスにするときは
     * mMediator にアクセスしている他メソッドも修正すること getPlayableWorker() etc...
     */
    public void loadRequest() {
        mLog.debug(TAG, "AD request");
        if (getPreloadStarting()) {
            mLog.debug(TAG, "Double load prevention");
            return;
        }

        try {
            String zoneType = "";
            if (!mZoneType.equals(GNSZoneInfo.ZoneType.RewardVideo)) {
                zoneType = mZoneType.toString();
            }
            // The load proceeds when the draw is at most the show rate. For example, with showRate
            // 70 a draw of 70 proceeds and a draw of 85 fails with 10541.
            int rand = GNSMediationAdTerm.randomRate100();
            int showRate = GNSPrefUtil.getShowRate(mActivity, zoneType);
            if (rand > showRate) {
                throw new GNSException("Privonia", 10541);
            }

            mLog.debug(TAG, "Load request flag on loadRequest()");
            // The preload flag is set before the mediator starts, so a second loadRequest during
            // this load returns at the check above.
            setPreloadStarting(true);
            setReloadForReturn(false);

            mNotifiedAsid = null;
            clearWorkerMediatorList();
            // Resets the zone retry schedule for this load.
            mZoneInfoRetryCount = 1;

            chooseExecMediator();
        } catch (GNSException e) {
            mLog.i(TAG, e.getAdnetworkName() + ":Video advertisement load failed " + e.getCode() + ":" + e.getMessage());
            setPreloadStarting(false);
            notifyAd(MediatorNotifyStatus.FAIL, e);
        } catch (Exception e) {
            mLog.debug_w(TAG, e.getMessage());
            setPreloadStarting(false);
        }
    }

    /**
     * 再生待機リストから再生する広告を取り出す
     * 通知済みの広告、APIの順序の広告、カスタム広告の順に探す
     */
    public GNSAdaptee getPlayableWorker() {
        // Searches in three passes: the ad named in the success notification, then ads in
        // zone-source order, then any ad whose asid starts with "custom_". A match also turns
        // notification back on for the next load. For example, with ads x and custom_1 and sources
        // [y, x], the second pass returns x. If the list holds only other asids, it returns null
        // and removes nothing.
        if (!mPlayableList.isEmpty()) {
            mLog.debug(TAG, "AD received from playback count standby AD take api=" + responseZoneInfo.zoneInfoSourceArray.size());
            mLog.debug(TAG, "AD playback count from playback standby count=" + mPlayableList.size());

            if (mNotifiedAsid != null) {
                for (int i = 0; i < mPlayableList.size(); i++) {
                    if (mNotifiedAsid.equals(mPlayableList.get(i).mAsid)) {
                        mNeedNotify = true;
                        mMediator.setNeedNotify(true);
                        mLog.debug(TAG, "Extract notified AD from playback standby " + mPlayableList.get(i).mAsid + ": " + mPlayableList.get(i).getAdnetworkName());
                        mNotifiedAsid = null;
                        return mPlayableList.remove(i);
                    }
                }
            }

            for (GNSZoneInfoSource source : responseZoneInfo.zoneInfoSourceArray) {
                mLog.debug(TAG, "AD retrieval from standby for playback AD received from api= " + source.adnetworkName);
                for (int i = 0; i < mPlayableList.size(); i++) {
                    if (source.asid.equals(mPlayableList.get(i).mAsid)) {
                        mNeedNotify = true;
                        mMediator.setNeedNotify(true);
                        mLog.debug(TAG, "Extract AD from playback standby " + mPlayableList.get(i).mAsid + ": " + mPlayableList.get(i).getAdnetworkName());
                        return mPlayableList.remove(i);
                    }
                }
            }

            for (int i = 0; i < mPlayableList.size(); i++) {
                if (mPlayableList.get(i).mAsid != null && mPlayableList.get(i).mAsid.startsWith("custom_")) {
                    mNeedNotify = true;
                    mMediator.setNeedNotify(true);
                    mLog.debug(TAG, "Extract custom AD from playback standby " + mPlayableList.get(i).mAsid + ": " + mPlayableList.get(i).getAdnetworkName());
                    return mPlayableList.remove(i);
                }
            }
        }
        return null;
    }

    /**
     * When no ad is found, only mPrevPlaying changes; the preload flag stays on.
     */
    public void show() {
        GNSAdaptee worker = getPlayableWorker();
        mPrevPlaying = true;
        if (worker == null) {
            mLog.w(TAG, "RewardVideoAd: Failed to acquire advertisement");
            return;
        } else {
            mLog.debug(TAG, "[" + mZoneId + "] playstart: " + worker.getAdnetworkName());
        }

        worker.show();

        // Clearing both flags lets the next loadRequest pass its duplicate check and lets
        // execMediator request zone info again.
        setPreloadStarting(false);
        mLog.debug(TAG, "Load request flag off show()");
        //Set playing get acquisition flag
        mMediator.setPlayableGettingFlag(false);
    }

    /**
     * ストップさせるべしな状態か判断
     */
    public boolean needTaskStop() {
        // Only STOP and DESTROY count; INIT, START, RESUME and PAUSE let retries continue.
        if (mState == MediatorCycleState.STOP) {
            mLog.debug(TAG, "status STOP");
        } else if (mState == MediatorCycleState.DESTROY) {
            mLog.debug(TAG, "status DESTROY");
        }

        if (mState == MediatorCycleState.STOP || mState == MediatorCycleState.DESTROY) {
            return true;
        } else {
            return false;
        }
    }

    //Executes a callback method implemented in the derived class
    public void executeCallbackListener(MediatorNotifyStatus notifyStatus, GNSException error){

    }

    // 広告読み込み完了の通知
    public synchronized void notifyAd(MediatorNotifyStatus notifyStatus, GNSException error) {

        // The need-notify flag is one-shot per load. The first result reaches the app; later ones
        // are only logged. Before the first mediator is chosen (show-rate rejection) there is no
        // flag yet, and the failure is reported as it is.
        if (mMediator == null) {
            executeCallbackListener(notifyStatus, error);
            setPreloadStarting(false);
            return;
        }
        boolean needNotify = mMediator.getNeedNotify();
        mLog.debug(TAG, "Ad Request loading success / failure Notification process to application side");
        if (needNotify) {
            mMediator.setNeedNotify(false);
            if (notifyStatus == MediatorNotifyStatus.SUCCESS) {
                // Stored so that getPlayableWorker returns the ad the app was told about first.
                mNotifiedAsid = error.getAdsourceId();
                executeCallbackListener(notifyStatus, error);
            } else if (notifyStatus == MediatorNotifyStatus.FAIL) {
                executeCallbackListener(notifyStatus, error);
                mMediator.setPlayableGettingFlag(false);
                setPreloadStarting(false);

            } else {
                mLog.debug_e(TAG, "Notification status violation, it should not come here");
            }
        } else {
            if (notifyStatus == MediatorNotifyStatus.SUCCESS) {
                mLog.debug(TAG, "Double notification prevention, already notified Video advertisement load success");
            } else if (notifyStatus == MediatorNotifyStatus.FAIL) {
                mLog.debug(TAG, "Double notification prevention, already notified Video advertisement load failure");
                mMediator.setPlayableGettingFlag(false);
                setPreloadStarting(false);
            } else {
                mLog.debug_e(TAG, "Double notification prevention, already notified notification status violation, should not come here");
            }
        }
    }


    /**
     * Zone IDのセッター
     */
    public void setZoneId(String zoneId) {
        // Mediators already cached keep the zone id they were given in init; only the zone command
        // gets the new value.
        mZoneId = zoneId;
        mZoneGetCommand.setZoneId(mZoneId);
    }

    /**
     * Zone info api Url
     */
    public void setZoneInfoUrl(String apiUrl) {
        // Forwarded to the zone command, which uses it for later zone requests.
        mZoneInfoUrl = apiUrl;
        mZoneGetCommand.setZoneInfoUrl(mZoneInfoUrl);
    }

    /**
     * Changes the preference keys used before the first zone response; a later zone response
     * overwrites it in updateSuccess.
     */
    public void setZoneTypeFullscreenInterstitial() {
        this.mZoneType = GNSZoneInfo.ZoneType.FullscreenInterstitial;
    }
}
