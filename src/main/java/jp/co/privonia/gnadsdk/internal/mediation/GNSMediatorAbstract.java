/*
 * Loads ads for one zone from several ad sources and tracks each source through three collections:
 * sources still pending (mSourceList), adapters that have been started (mWorkerList), and adapters
 * ready to show (mPlayableList). createSourceList fills the pending list from the zone's source
 * array and posts the launch of custom networks to the UI thread, while createAdaptee starts one
 * further adapter. Success results go through execAddPlayable and failures through
 * loadAdWithError; each prunes the pending and worker lists and reports SUCCESS or FAIL to the
 * mediator unless needTaskStop reports that processing should stop. Priority is the order of
 * mZoneInfo.zoneInfoSourceArray, which getPriorityPlayable and isPriorityPlayableFlag compare
 * against.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * 広告配信処理共通部分
 *  RewardVideo / FullScreenInterstitialで共通するメソッドをスーパークラスに集めた。
 */
public abstract class GNSMediatorAbstract {

    // ログ出力用のタグ
    private static final String TAG = "Abst";

    protected GNAdLogger mLog;
    /**
     * Receives SUCCESS and FAIL results through notifyAd and holds the preload-starting and
     * reload-for-return flags; when it is null, needTaskStop reports true.
     */
    protected GNSAdMediator mGNSAdMediator;
    /**
     * Passed to every adapter's setUp and resume, used for runOnUiThread in launchCustomSources
     * and for the stored adapter-version lookup.
     */
    protected Activity mActivity;

    /**
     * Forwarded to each adapter's setUp.
     */
    protected String mUserAgent;

    protected Handler mHandler;

    // 広告枠ID
    protected String mZoneId;

    // ゾーン情報(パラメータのzoneInfo)
    protected GNSZoneInfo mZoneInfo;

    // 新しいゾーン情報
    protected GNSZoneInfo mNewZoneInfo;

    // 処理待ちリスト
    protected ArrayList<GNSZoneInfoSource> mSourceList;

    // 処理中AD
    protected ArrayList<GNSAdaptee> mWorkerList;

    // 再生待ちリスト
    protected LinkedList<GNSAdaptee> mPlayableList;

    // 再生待ち取得処理中フラグ
    protected boolean mPlayableGetFlag = false;

    // 読み込み通知が必要なら true / 通知済みなら false
    protected boolean mNeedNotify;

    // 各 worker からのイベントを受け取るリスナー
    protected GNSAdaptee.GNSAdapteeListener mWorkerListener;

    // このリクエストで発生した error を adsourceId => GNSException で保持
    protected Map<String, GNSException> mFailedErrors = new HashMap<>();

    /**
     * 広告Adapteeインスタンスの生成
     *　生成でき、有効な場合は広告Adapteeインスタンスを返す
     *
     * @param zoneInfoSource 広告ソース情報
     * @return ADNWアダプタのインスタンス
     */
    public GNSAdaptee createAdaptee(GNSZoneInfoSource zoneInfoSource) {
        // The adapter goes through a fixed order: attach the listener, setUp, start, then resume,
        // and only then is it registered in mWorkerList, which findWorkerList, hasInitWorkers and
        // loadAdWithError search. The listener is attached before setUp and start, so events
        // raised from those calls already reach mWorkerListener.
        GNSAdaptee worker = GNSAdaptee.createWorker(zoneInfoSource);
        if (worker != null && worker.isEnable()) {
            // The stop check runs after the adapter is created but before setUp, so in that case
            // the new adapter is dropped unstarted and unregistered, and the caller gets the same
            // null as for a failed creation.
            if (needTaskStop()) {
                return null;
            }
            worker.setAdapterWorkerListener(mWorkerListener);
            worker.setUp(mActivity, mZoneId, mZoneInfo, zoneInfoSource, mUserAgent, mGNSAdMediator);
            worker.start();

            // 生成直後のresume呼び出し
            worker.resume(mActivity);

            // TmpADは処理中リストに積む
            mWorkerList.add(worker);

            mLog.debug(TAG, "TmpAd generation " + zoneInfoSource.adnetworkName);

            return worker;
        } else {
            mLog.debug(TAG, "TmpAd generation failure " + zoneInfoSource.adnetworkName);

            // Distinguishes the two failure reasons only in the log: creation returned null, or
            // the adapter reported itself not enabled.
            if (worker == null) {
                mLog.debug(TAG, "TmpAd is null " + zoneInfoSource.adnetworkName);
            } else {
                if (!worker.isEnable())
                    mLog.debug(TAG, "TmpAd is Empty " + zoneInfoSource.adnetworkName);
            }

            return null;
        }
    }

    /**
     * 動画広告情報(GNSZoneInfo)のzoneInfoSourceArrayを処理ソースリストに展開する。
     */
    public void createSourceList() {
        // Without zone info nothing is reset, so the previous pending list and failed errors stay
        // in place.
        if (mZoneInfo == null) {
            return;
        }

        mLog.debug(TAG, "Initialize raw Ad");

        // Both collections are rebuilt per request; clearing mFailedErrors means it only ever
        // holds failures from the current request.
        mSourceList.clear();

        // 前回のエラー情報をクリア
        mFailedErrors.clear();

        // Sources are copied in array order, so the head of mSourceList is always the
        // highest-priority source still pending, which isPriorityPlayableFlag relies on.
        for (GNSZoneInfoSource zoneInfoSource : mZoneInfo.zoneInfoSourceArray) {
            mSourceList.add(zoneInfoSource);
        }

        // Inspectorの単一ソーステスト時は対象のソースのみ残す
        if (GNSInspectorBridge.isSingleSourceTestEnabledForZone(mZoneId)) {
            String singleSourceAdapterClassName = GNSInspectorBridge.getSingleSourceAdapterClassName();
            if (GNSInspectorBridge.isSingleSourceCustom()) {
                mSourceList.clear();
            } else {
                // Iterator.remove is used because removing through the list inside a for-each loop
                // would throw ConcurrentModificationException.
                for (Iterator<GNSZoneInfoSource> iterator = mSourceList.iterator(); iterator.hasNext(); ) {
                    GNSZoneInfoSource source = iterator.next();
                    if (!singleSourceAdapterClassName.equals(source.adapterClassName)) {
                        iterator.remove();
                    }
                }
            }
        }

        // カスタムネットワーク即時起動
        launchCustomSources();
    }

    /**
     * カスタムネットワークの即時起動。
     * ゾーン情報のタイプと一致するものだけ起動する。
     */
    private void launchCustomSources() {
        // Inspectorの単一ソーステストでカスタムでなければ返す
        if (GNSInspectorBridge.isSingleSourceTestEnabledForZone(mZoneId)
                && !GNSInspectorBridge.isSingleSourceCustom()) {
            return;
        }

        // カスタムネットワークをすべて取得しておく
        final List<GNSZoneInfoSource> customSources = GNSInspectorBridge.getCustomSources(mActivity, mZoneId);

        // Inspectorの単一ソーステスト(カスタム)はIDがマッチしたものだけ起動する
        if (GNSInspectorBridge.isSingleSourceTestEnabledForZone(mZoneId)) {
            // In a custom single-source test, only the custom entry whose asid equals the selected
            // entry id survives; a null entry id removes every custom source, so nothing is
            // launched.
            if (GNSInspectorBridge.isSingleSourceCustom()) {
                String singleSourceId = GNSInspectorBridge.getSingleSourceEntryId();
                for (Iterator<GNSZoneInfoSource> iterator = customSources.iterator(); iterator.hasNext(); ) {
                    GNSZoneInfoSource source = iterator.next();
                    if (singleSourceId == null || !singleSourceId.equals(source.asid)) {
                        iterator.remove();
                    }
                }
            }
        }

        // 配信するものがない場合は、なにもしない
        if (customSources.isEmpty()) {
            return;
        }

        // The zone type is read before posting. Only custom sources of this zone's type are
        // started; sources of another type are skipped without recording an error.
        final GNSZoneInfo.ZoneType zoneType = mZoneInfo.zoneType;
        mLog.debug(TAG, "Launching " + customSources.size() + " custom ad network(s) immediately");
        // The loop runs later on the UI thread, so this method returns before any custom adapter
        // exists, and mWorkerList and mFailedErrors are also modified from that thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (GNSZoneInfoSource source : customSources) {
                    if (source.zoneType == zoneType) {
                        GNSAdaptee worker = GNSAdaptee.createWorker(source);

                        if (worker != null && worker.isEnable()) { // 広告アダプタの初期化
                            // break ends the whole loop, so the remaining custom sources are
                            // neither started nor recorded as failures.
                            if (needTaskStop()) {
                                // バックグラウンド化で処理を中止する
                                break;
                            }

                            // Same setup order as createAdaptee, followed by an immediate preload.
                            // These workers join mWorkerList but never mSourceList, so a later
                            // failure can only be matched through the worker list in
                            // removeWorkerByAdsourceId.
                            worker.setAdapterWorkerListener(mWorkerListener);

                            worker.setUp(mActivity, mZoneId, mZoneInfo, source, mUserAgent,
                                    mGNSAdMediator);

                            worker.start();

                            // スタートのあとにresumeを呼ぶ
                            worker.resume(mActivity);

                            // TmpADは処理中リストに積む
                            mWorkerList.add(worker);

                            mLog.debug(TAG, "Custom network preload: " + source.adnetworkName);

                            worker.preload();
                        } else {
                            mLog.debug(TAG, "Custom network init failed: " + (source.adnetworkName != null ? source.adnetworkName : ""));
                            // A custom source that cannot be created or enabled is recorded under
                            // its asid with code 80001, using an empty network name when none is
                            // set. No FAIL notification is sent from here.
                            mFailedErrors.put(source.asid, new GNSException(source.adnetworkName != null ? source.adnetworkName : "", 80001, null, source.asid));
                        }
                    }
                }
            }
        });
    }

    /**
     * 成功した広告を再生待ちリストに追加する
     *
     * @param adaptee 広告アダプタ
     */
    public void execAddPlayable(GNSAdaptee adaptee) {

    	mLog.debug(TAG, "Play standby AD addition processing " + adaptee.getAdnetworkName());
        logSourceList();
        logWorkerList();
        logPlayableList();

        try {
            // Only an adapter that reports canShow enters the playable list. The duplicate check
            // compares asid and does not stop at the first hit, so a repeated success callback for
            // the same source never adds a second entry.
            if (adaptee.canShow()) {
                boolean dup = false;

                // 登録済みチェック
                for (GNSAdaptee ui : mPlayableList) {
                    if (adaptee.mAsid.equals(ui.mAsid)) {
                        dup = true;
                    }
                }

                if (!dup) {
                	mPlayableList.add(adaptee);
                }
                else{
                    mLog.debug(TAG, "Do not add to playback standby AD because it has already been added " + adaptee.getAdnetworkName());
                }
            }

            // 処理済みの場合、未処理リストから削除
            for (GNSZoneInfoSource source : mSourceList) {
                // The matching pending source is removed even when canShow was false. The break is
                // required because continuing a for-each loop after removing from the same list
                // would throw ConcurrentModificationException, so only the first entry with that
                // asid is removed.
                if (source != null && adaptee.mAsid.equals(source.asid)) {
                    mLog.debug(TAG, "Since it has been processed, it is deleted from raw AD " + source.asid + ": " + source.adnetworkName);

                    mSourceList.remove(source);
                    break;
                }
            }

            mLog.debug(TAG, "Load notice required:" + mNeedNotify);

            logSourceList();
            logWorkerList();
            logPlayableList();

            // SUCCESS is sent whenever a notification is still pending and at least one adapter is
            // playable, even if this adaptee itself was not added. mNeedNotify is not changed
            // here.
            if (mNeedNotify == true && mPlayableList.size() >= 1) {
                // バックグラウンド中は通知しない
                if (!needTaskStop()) {
                    mGNSAdMediator.notifyAd(GNSAdMediator.MediatorNotifyStatus.SUCCESS, new GNSException(adaptee.getAdnetworkName(), 0, null, adaptee.mAsid));
                } else {
                    mLog.debug(TAG, "In the background do not notify you even if the video advertisement load succeeded。");
                }
            }
        } catch (Exception e) {
            // Any exception in this block is logged and swallowed, and the final state is still
            // logged afterwards.
            mLog.debug_e(TAG, "Play wait AD addition processing error");
            mLog.debug_e(TAG, e.getMessage());
        }

        mLog.debug(TAG, "Playback standby After AD addition processing");
        logSourceList();
        logWorkerList();
        logPlayableList();
    }

    /**
     * 再生待ちリストから探す
     *
     * @param zoneInfoSource ゾーン広告ソース情報
     * @return 広告アダプタ
     */
    public GNSAdaptee findPlayableList(GNSZoneInfoSource zoneInfoSource) {
        // Linear search by asid that returns the first match. An exception, such as one raised by
        // a null entry, is logged and the method returns null.
        try {
            for (GNSAdaptee adaptee : mPlayableList) {
                if (adaptee.mAsid.equals(zoneInfoSource.asid)) {
                    return adaptee;
                }
            }
        } catch (Exception e) {
            mLog.debug_e(TAG, "findPlayableList");
            mLog.debug_e(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * 処理中リストから探す
     *
     * @param zoneInfoSource ゾーン広告ソース情報
     * @return 広告アダプタ
     */
    public GNSAdaptee findWorkerList(GNSZoneInfoSource zoneInfoSource) {
        // Same search over the started adapters; being found here means the adapter was started,
        // not that it can be shown.
        try {
            for (GNSAdaptee adaptee : mWorkerList) {
                if (adaptee.mAsid.equals(zoneInfoSource.asid)) {
                    return adaptee;
                }
            }
        } catch (Exception e) {
            mLog.debug_e(TAG, "findWorkerList");
            mLog.debug_e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * 再生待ち取得処理中フラグを返す
     */
    public boolean getPlayableGettingFlag() {
        // The flag is only read here; it is set through setPlayableGettingFlag, and
        // loadAdWithError clears it once every source has been exhausted.
        mLog.debug(TAG, "Play standby Ad acquisition processing flag " + mPlayableGetFlag);
        return mPlayableGetFlag;
    }



    /**
     * ゾーン情報の優先度順で最も高い再生待ちADを返す
     *
     * @return 広告アダプタ
     */
	public GNSAdaptee getPriorityPlayable() {
		// The zone order forms the outer loop, so the result is the ready adapter with the highest
		// priority, regardless of the order in which adapters became ready. For zone [A,B,C] and
		// playable [C,B], B is returned. A null zone entry ends the whole search, while a null
		// playable entry only ends the scan for that zone entry.
		for (GNSZoneInfoSource adWork : mZoneInfo.zoneInfoSourceArray) {
			if (adWork == null) {
				break;
			}

			for (GNSAdaptee adUI : mPlayableList) {
				if (adUI == null) {
					break;
				}
				if (adWork.asid.equals(adUI.mAsid)) {
					return adUI;
				}
			}
		}
		return null;
    }

    /**
     * init状態のworkerを保持しているか
     *
     * @return true / false
     */
    public boolean hasInitWorkers() {
        // Returns true as soon as any started adapter still has INIT status.
        for (GNSAdaptee adaptee : mWorkerList) {
            if (adaptee.getStatus() == GNSAdaptee.GNSAdapteeStatus.INIT) {
                return true;
            }
        }
        return false;
    }

    /**
     * データ取得先の広告アダプターバージョンチェック
     *
     * @param zoneInfoSource 広告ソース情報
     * @return true/false
     */
    public boolean isCompatibilityAdapterVersion(GNSZoneInfoSource zoneInfoSource) {

        // チェックするAdapterバージョン
        String adapterVersionStr = null;
        // Only reward video sources can be rejected; fullscreen interstitial and every other zone
        // type return true.
        if (zoneInfoSource.zoneType == GNSZoneInfo.ZoneType.RewardVideo) {
            adapterVersionStr = GNSPrefUtil.getAdapterVersion(mActivity, GNSZoneInfo.ZoneType.RewardVideo.toString());
            // Stored adapter versions below "6.6.2", or none stored (""), are rejected. Each
            // dot-separated part is compared as a number.
            if (compareVersion(adapterVersionStr, "6.6.2") < 0) {
                return false;
            }
        } else if (zoneInfoSource.zoneType == GNSZoneInfo.ZoneType.FullscreenInterstitial) {
            adapterVersionStr = GNSPrefUtil.getAdapterVersion(mActivity, GNSZoneInfo.ZoneType.FullscreenInterstitial.toString());
        }

        return true;
    }

    /**
     * Returns -1, 0 or 1, comparing dot-separated parts numerically and treating missing parts as
     * 0. For example, "6.10" versus "6.6.2" gives 6 = 6 and then 10 > 6, so the result is 1, and
     * "6.6" versus "6.6.0" gives 0.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? parseVersionPart(pa[i]) : 0;
            long y = i < pb.length ? parseVersionPart(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parseVersionPart(String part) {
        // Keeps only the leading digits, cutting everything from the first non-digit onward: "
        // 2-beta" becomes 2 and "rc1" becomes "", which yields 0. A digit run too long for a long
        // also yields 0.
        String digits = part.trim().replaceAll("\\D.*$", "");
        try {
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 優先度の高いADを取得できるか。
     *
     * @return true / false
     */
    public boolean isPriorityPlayableFlag() {

        mLog.debug(TAG, "Acquisition judgment of Ad with high priority");

        // An empty playable list always returns false, because nothing can be shown yet.
        if (mPlayableList.size() == 0) {
            mLog.debug(TAG, "There is no playback standby Ad yet");
            return false;
        } else if (mPlayableList.size() > 0 && mSourceList.size() > 0) {
            // The head of the pending list is compared with the best playable adapter by walking
            // the zone order, and whichever appears first decides. With zone [A,B,C], pending
            // [B,C] and playable [A], A comes first and the result is true. With pending [B] and
            // playable [C], B comes first and the result is false, meaning wait for B.
            GNSZoneInfoSource adWork = mSourceList.get(0);
            GNSAdaptee adUI = getPriorityPlayable();

            if (adWork != null && adUI != null) {

                mLog.debug(TAG, "Next untreated Ad " + adWork.adnetworkName);

                for (GNSZoneInfoSource source : mZoneInfo.zoneInfoSourceArray) {
                    if (source.asid.equals(adUI.mAsid)) {
                        logPlayableList();

                        return true;
                    }

                    if (source.asid.equals(adWork.asid)) {
                        logPlayableList();

                        return false;
                    }
                }
            }
        }

        // Reached when no pending source remains or neither comparison decided. With nothing
        // pending and at least one adapter playable the result is true; while sources are still
        // pending it is false.
        if (mPlayableList.size() > 0 && mSourceList.size() == 0) {
            mLog.debug(TAG, "Because there is no unprocessed AD, AD with high priority can be obtained");

            return true;
        } else {
            mLog.debug(TAG, "can not acquire a high priority AD");
        }

        return false;
    }

    /**
     * 広告読み込み失敗時の処理
     *
     * @param error 発生したエラー
     */
    public void loadAdWithError(GNSException error) {
        // The error is stored under its asid when one is given, and a later error for the same
        // asid replaces the earlier one.
        mLog.debug(TAG, "loadAdWithError " + error.getAdnetworkName() + " asid=" + error.getAdsourceId());

        // 送られてきたエラーを記録
        if (error.getAdsourceId() != null && !error.getAdsourceId().isEmpty()) {
            mFailedErrors.put(error.getAdsourceId(), error);
        }

        logSourceList();
        logWorkerList();
        logPlayableList();

        try {
            // 未処理リスト・処理中リストから削除
            if (!error.getAdsourceId().equals("")) {
                removeWorkerByAdsourceId(error.getAdsourceId());
            } else {
                removeWorkerByAdnetworkName(error.getAdnetworkName());
            }
        } catch (Exception e) {
            mLog.debug_e(TAG, "Unprocessed AD & TmpAD deletion error");
            mLog.debug_e(TAG, e.getMessage());
        }

        // init状態の其の他のworkerが残っているかを確認
        int countInitWorkers = 0;
        int countExistsWorkers = 0;
        // Only workers in INIT or EXISTS status count as still in play; workers in any other
        // status left in the list are ignored.
        for (GNSAdaptee remainAdp : mWorkerList) {

            GNSAdaptee.GNSAdapteeStatus tmpAdFlag = remainAdp.getStatus();
            if (tmpAdFlag == GNSAdaptee.GNSAdapteeStatus.INIT) {
                countInitWorkers++;
            } else if (tmpAdFlag == GNSAdaptee.GNSAdapteeStatus.EXISTS) {
                countExistsWorkers++;
            }
        }

        mLog.debug(TAG, "Number of raw ADNWs in TmpAD=" + countInitWorkers);
        mLog.debug(TAG, "Number of reproducible ADNWs in TmpAD=" + countExistsWorkers);

        logSourceList();
        logWorkerList();

        // 処理中リスト・未処理リスト が無くなった場合
        if (countInitWorkers == 0 && countExistsWorkers == 0 && mSourceList.size() == 0) {

            // FAIL is reported only once nothing is pending and no worker is in INIT or EXISTS,
            // and it carries this last error. In the background no notification is sent and the
            // preload flag stays on, but the playable-getting flag is cleared in both cases.
            if (!needTaskStop()) {
                (mGNSAdMediator).notifyAd(GNSAdMediator.MediatorNotifyStatus.FAIL, error);

                // 読み込み要求中フラグ OFF
                mLog.debug(TAG, "Load request in progress flag off");
                mGNSAdMediator.setPreloadStarting(false);
            } else {
                mLog.debug(TAG, "We do not notify you even if video ad loading fails in the background。");
            }

            // 再生待ち取得処理中フラグ OFF
            this.setPlayableGettingFlag(false);
        }
    }

    /**
     * 再生待ちリスト Log表示
     */
    public void logPlayableList() {

        // Returns before building any string whenever the logger's priority is above DEBUG.
        if (mLog.getPriority() > Log.DEBUG) {
            // DEBUG より高いレベルでは出力しない
            return;
        }

        // Lists every zone source in priority order and marks whether it is playable; with zone
        // [A,B,C] and only B playable, the line reads "A(x),B(o),C(x),".
        String nameList = "";

        for (GNSZoneInfoSource adWork : mZoneInfo.zoneInfoSourceArray) {
            if (adWork == null) {
                break;
            }
            nameList += adWork.adnetworkName;

            boolean inquireFlag = false;
            for (GNSAdaptee adUI : mPlayableList) {
                if (adUI == null) {
                    break;
                }
                if (adWork.asid.equals(adUI.mAsid)) {
                    inquireFlag = true;
                    break;
                }
            }

            if (inquireFlag) {
                nameList += "(o),";
            } else {
                nameList += "(x),";
            }
        }
        mLog.debug(TAG, "Play standby Ad(" + mPlayableList.size() + ") priority High " + nameList + " priority Low");
    }

    /**
     * 処理中リスト Log表示
     */
    public void logWorkerList() {
        if (mLog.getPriority() > Log.DEBUG) {
            // DEBUG より高いレベルでは出力しない
            return;
        }

        // Same format as logPlayableList, but the marks show membership in the worker list
        // instead.
        String nameList = "";

        for (GNSZoneInfoSource adWork : mZoneInfo.zoneInfoSourceArray) {
            if (adWork == null) {
                break;
            }
            nameList += adWork.adnetworkName;

            boolean inquireFlag = false;
            for (GNSAdaptee adUI : mWorkerList) {
                if (adUI == null) {
                    break;
                }
                if (adWork.asid.equals(adUI.mAsid)) {
                    inquireFlag = true;
                    break;
                }
            }

            if (inquireFlag) {
                nameList += "(o),";
            } else {
                nameList += "(x),";
            }
        }
        mLog.debug(TAG, "TmpAD(" + mWorkerList.size() + ") priority High " + nameList + " priority Low");
    }

    /**
     * 広告受信時の処理(実装クラスで定義)
     *
     * @param adaptee 広告アダプタ
     */
    public abstract void adapterDidReceiveAd(GNSAdaptee adaptee);

    /**
     * 処理できなかったADを未処理リスト・処理中リストから削除する(ADNW名で検索)
     * 在庫がある場合は受信済みとして扱う
     *
     * @param adnetworkName 削除したいADNW名
     * @return 削除した場合 true
     */
    private boolean removeWorkerByAdnetworkName(String adnetworkName) {
        // The source is matched by exact network name, but the worker is matched by substring
        // through contains, so a worker whose name merely includes the given name also matches.
        // Nothing happens unless the source is still pending.
        for (GNSZoneInfoSource source : mSourceList) {
            // 目的のデータが未処理リストにある場合のみ以下の処理を実行
            if (source != null && source.adnetworkName.equals(adnetworkName)) {
                // 処理中リストに残っている場合ここで削除
                for (GNSAdaptee adaptee : mWorkerList) {
                    if (adaptee != null && adaptee.getAdnetworkName().contains(adnetworkName)) {
                        // A worker that cannot show is dropped from both lists, and the method
                        // returns immediately, which avoids iterating further over the modified
                        // lists. A worker that can show is treated as received through
                        // adapterDidReceiveAd, and the lists are left for that path to update.
                        if (!adaptee.canShow()) {
                            mLog.debug(TAG, "Since it could not be processed, it was deleted from raw AD " + source.adnetworkName + " " + source.asid);
                            mSourceList.remove(source);// このソースは処理しない。

                            mLog.debug(TAG, "Deleted from TmpAD because it could not be processed " + adaptee.getAdnetworkName());
                            mWorkerList.remove(adaptee);// 処理中リストからも外す。release()はしない。

                            logSourceList();
                            logWorkerList();

                            return true;
                        }
                        mLog.debug(TAG, "There was no inventory callback but stocked (remedy measures) " + source.adnetworkName + " " + source.asid);
                        adapterDidReceiveAd(adaptee);

                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 処理できなかったADを未処理リスト・処理中リストから削除する(広告ソースIDで検索)
     * 在庫がある場合は受信済みとして扱う
     *
     * @param adsourceId 削除したい広告ソースID
     * @return 削除した場合 true
     */
    private boolean removeWorkerByAdsourceId(String adsourceId) {
        // Same procedure as removeWorkerByAdnetworkName, but both the pending source and the
        // worker are matched by exact asid.
        for (GNSZoneInfoSource source : mSourceList) {
            // 目的のデータが未処理リストにある場合のみ以下の処理を実行
            if (source != null && source.asid.equals(adsourceId)) {
                // 処理中リストに残っている場合ここで削除
                for (GNSAdaptee adaptee : mWorkerList) {
                    if (adaptee != null && adsourceId.equals(adaptee.mAsid)) {
                        if (!adaptee.canShow()) {
                            mLog.debug(TAG, "by AdsourceId. Since it could not be processed, it was deleted from raw AD " + source.adnetworkName + " " + source.asid);
                            mSourceList.remove(source);// このソースは処理しない。

                            mLog.debug(TAG, "by AdsourceId. Deleted from TmpAD because it could not be processed " + adaptee.getAdnetworkName() + " " + adaptee.mAsid);
                            mWorkerList.remove(adaptee);// 処理中リストからも外す。release()はしない。

                            logSourceList();
                            logWorkerList();
                            return true;
                        }
                        mLog.debug(TAG, "by AdsourceId. There was no inventory callback but stocked (remedy measures) " + source.adnetworkName + " " + source.asid);
                        adapterDidReceiveAd(adaptee);

                        return false;
                    }
                }
            }
        }

        // カスタムネットワークとしてworkerListに追加されたが失敗した場合も、失敗のコールバックは来るが、sourceListには存在しないので、その場合の処理
        if (adsourceId != null && adsourceId.startsWith("custom_")) {
            // Custom workers never enter mSourceList, so the first loop cannot find them. Here the
            // worker is removed from mWorkerList by asid without checking canShow, and the method
            // reports a removal.
            Iterator<GNSAdaptee> it = mWorkerList.iterator();
            while (it.hasNext()) {
                GNSAdaptee adaptee = it.next();
                if (adaptee != null && adsourceId.equals(adaptee.mAsid)) {
                    mLog.debug(TAG, "Removed custom worker: " + adaptee.getAdnetworkName() + " " + adsourceId);
                    it.remove();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 未処理リスト Log表示(出力なし)
     */
    public void logSourceList() {
    }

    /**
     * 処理停止判定
     *
     * @return 処理を停止すべきなら true
     */
    public boolean needTaskStop() {
        // A missing mediator counts as a request to stop, so callers skip starting adapters and
        // sending notifications; otherwise the decision is delegated to the mediator.
        if (mGNSAdMediator == null) {
            mLog.debug(TAG, "needTaskStop() mGNSVideoMediator does not exist.");
            return true;
        } else {
            return mGNSAdMediator.needTaskStop();
        }
    }

    /**
     * 再生待ち取得処理中フラグを設定する
     */
    public void setPlayableGettingFlag(boolean flag) {
    	mLog.debug(TAG, "Play standby Ad acquisition processing flag set " + flag);
    	mPlayableGetFlag = flag;
    }

    /**
     * ストップ処理
     */
    public void stop() {
        // Does nothing unless a load request is running. In that case it marks the mediator to
        // reload on return, and clears the preload flag only if success was already notified; for
        // example, a stop before any SUCCESS keeps the flag on.
        mLog.debug(TAG, "stop");

        // 読み込み要求中の場合のみ処理する
        if (mGNSAdMediator.getPreloadStarting()) {

            mLog.debug(TAG, "******Move to background during load request******");

            mGNSAdMediator.setReloadForReturn(true);

            mLog.debug(TAG, "Since the load request flag is on, it is determined whether to continue processing in the background");

            if (mNeedNotify) { // 通知前なので読み込み要求中フラグは ON のまま
                mLog.debug(TAG, "As the success notice is notified, the load request flag remains on");
            } else {
                mLog.debug(TAG, "Success notification has been done so load in progress flag off");
                // 読み込み要求中フラグ OFF
                mGNSAdMediator.setPreloadStarting(false);
            }
        } else {
            mLog.debug(TAG, "moved to the background but not in the load request");
        }
    }

}
