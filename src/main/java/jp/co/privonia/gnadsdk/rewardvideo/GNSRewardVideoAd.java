/*
 * Loads and shows a rewarded video in one of two modes, chosen by loadRequest(boolean). The
 * mediator mode hands loading, showing and lifecycle to GNSVideoMediator. The RTB mode requests
 * native ads, takes the first ad's reward video player view and launches GNSRewardVideoActivity to
 * play it. The class listens to both the native ad request and the video player, and turns their
 * callbacks into GNSRewardVideoAdListener events. The flags isRTBLoading, canShowRTBRewardVideo
 * and isOnErrorListenFlg carry RTB state between calls and callbacks. show() only succeeds after a
 * load has made canShow() true.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.app.Activity;
import android.content.Intent;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.inspector.GNSAdInspector;
import jp.co.privonia.gnadsdk.inspector.GNSAdInspectorListener;
import jp.co.privonia.gnadsdk.internal.logreporter.GNSCrashReporter;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;
import jp.co.privonia.gnadsdk.internal.mediation.GNSInspectorBridge;
import jp.co.privonia.gnadsdk.internal.mediation.GNSLifecycleBinder;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;
import jp.co.privonia.sdk.ads.nativead.GNNativeAd;
import jp.co.privonia.sdk.ads.nativead.GNNativeAdRequest;
import jp.co.privonia.sdk.ads.nativead.GNNativeAdRequestListener;
import jp.co.privonia.sdk.ads.nativead.GNSNativeVideoPlayerListener;
import jp.co.privonia.sdk.ads.nativead.GNSNativeVideoPlayerView;

/**
 * [en]RewardVideo class.
 * [jp]RewardVideoクラスです</br>
 * [cn]RewardVideo
 */
public class GNSRewardVideoAd implements GNNativeAdRequestListener, GNSNativeVideoPlayerListener  {

  /**
   * [en]GNSVideoMediator instance for RewardVideo.
   * [jp]RewardVideo用のGNSVideoMediatorインスタンスです</br>
   */
  private GNSVideoMediator mMediator;

  /**
   * Activity used for connectivity checks, for building the native ad request and as the context
   * that starts the player activity.
   */
  private Activity mActivity;
  private String mZoneId;
  private GNSRewardVideoAdListener mListener;
  private GNAdLogger mLog;
  /**
   * Static, so every instance shares one view. It holds the view from whichever instance's RTB
   * load ran last.
   */
  private static GNSRewardVideoPlayerView mVideoView;
  /**
   * View from this instance's own RTB load. The lifecycle callbacks and teardown act on this one
   * rather than the shared static view, so another instance's view is not paused or removed.
   */
  private GNSRewardVideoPlayerView mOwnVideoView;
  private GNSLifecycleBinder mLifecycleBinder;

  private GNNativeAdRequest mNativeAdRequest;
  /**
   * First ad of the latest successful RTB response; the player callbacks read its reward type and
   * amount from here.
   */
  private GNNativeAd mGNNativeAd;

  /**
   * Set true only by onVideoReceiveSetting and cleared at the start of each RTB load; it gates
   * canShow() in RTB mode.
   */
  private boolean canShowRTBRewardVideo = false;
  /**
   * Blocks overlapping RTB loads. Every failure path clears it, and so does the view reporting it
   * is ready.
   */
  private boolean isRTBLoading = false;
  /**
   * Lets onVideoFailWithError report at most one error until loadRequest, loadRTBAds or show
   * resets it.
   */
  private boolean isOnErrorListenFlg = false;
  /**
   * Mode recorded by the last loadRequest; canShow() and show() branch on it.
   */
  private boolean mIsUsingRTB = false;

  /**
   * [en]A tag showing RewardVideo at the time of log output.
   * [jp]ログ出力時にRewardVideoであることを示すタグ
   */
  public static final String TAG = "RewardVideo";

  /**
   * [en]GNADSDK version code.
   * [jp]GNADSDKのバージョンコード。
   */
  private static final String VERSION_CODE = "8.9.0";

  /**
   * [en]RewardVideo class constructor.
   * [jp]コンストラクタ</br> 
   * @param zoneId [en]zone Id(See developer's Site) [jp]ゾーンID(デベロッパーズサイトをご参照ください)
   * @param activity [en]An activity on which this ad is shown. [jp]咲御するActivity
   */
  public GNSRewardVideoAd(String zoneId,  Activity activity) {
    // Crash reporting starts before any other setup, so failures in the steps below can be caught.
    GNSCrashReporter.startCrashReporting(activity.getApplicationContext());
    this.mZoneId = zoneId;
    this.mActivity = activity;
    this.mLog = GNAdLogger.getInstance();
    mLog.setManifestMetaData(activity.getApplicationContext());
    GNSEnv.getInstance().setManifestMetaData(activity);

    mLog.i(TAG, "GNAdSDK ver=" + VERSION_CODE);
    mLog.i(TAG, "zoneId=" + this.mZoneId);

    // Fields are null at construction, so this always creates the mediator, with the user agent
    // read from stored preferences.
    if (this.mMediator == null) {
      this.mMediator = new GNSVideoMediator(this.mActivity, this.mZoneId, GNSPrefUtil.getUserAgent(activity));
    }
    // Binding last means the lifecycle callbacks find the mediator already in place.
    bindLifecycle(activity);
  }

  /**
   * [jp]ライフサイクル監視開始
   */
  private void bindLifecycle(Activity activity) {
    mLifecycleBinder = new GNSLifecycleBinder(activity, new GNSLifecycleBinder.GNSLifecycleCallback() {
      @Override
      public void onHostResume() {
        // Read on every event because destroyInternal sets the mediator to null.
        GNSVideoMediator mediator = GNSRewardVideoAd.this.getMediator();
        if (mediator != null) {
          mediator.resume();
        }
        // This is the view from this instance's own RTB load.
        GNSRewardVideoPlayerView view = GNSRewardVideoAd.this.mOwnVideoView;
        if (view != null) {
          view.resume();
        }
      }
      @Override
      public void onHostPause() {
        GNSVideoMediator mediator = GNSRewardVideoAd.this.getMediator();
        if (mediator != null) {
          mediator.pause();
        }
        GNSRewardVideoPlayerView view = GNSRewardVideoAd.this.mOwnVideoView;
        if (view != null) {
          view.pause();
        }
      }
      @Override
      public void onHostDestroy() {
        // Host destruction runs the same teardown as destroyInternal, releasing the mediator and
        // this instance's view.
        GNSRewardVideoAd.this.destroyInternal();
      }

      @Override
      public void onHostStart() {
        GNSVideoMediator mediator = GNSRewardVideoAd.this.getMediator();
        if (mediator != null) {
          mediator.start();
        }
      }
      @Override
      public void onHostStop() {
        GNSVideoMediator mediator = GNSRewardVideoAd.this.getMediator();
        if (mediator != null) {
          mediator.stop();
        }
      }
    });
  }

  private GNSVideoMediator getMediator() {
    return mMediator;
  }

  /**
   * Clears the mediator's listener before destroying it. Any exception from the mediator is
   * swallowed, so the view cleanup below still runs.
   */
  private void destroyInternal() {
    mLog.debug(TAG, "destroy()");
    try {
      if (mMediator != null) {
        mMediator.setRewardVideoAdListener(null);
        mMediator.destroy();
        mMediator = null;
      }
    } catch (Exception e) {
    }
    if (mOwnVideoView != null) {
      mOwnVideoView.remove();
      // The static view is cleared only if it still points at this instance's view; if another
      // instance loaded later, its view stays reachable.
      if (mVideoView == mOwnVideoView) {
        mVideoView = null;
      }
      mOwnVideoView = null;
    }
  }

  /**
   * [jp]mVideoViewのgetter
   */
  public static GNSRewardVideoPlayerView getGNSNativeVideoPlayerView() {
    // Returns the view shared by all instances, from whichever RTB load ran last. It is null
    // before any load and after that view's owner is destroyed.
    return mVideoView;
  }

  /**
   * 動画広告をリクエスト
   * @return true:リクエストに成功 false:リクエストに失敗
   */
  private boolean loadRTBAds() {
    // Both flags are reset before the duplicate check, so even a rejected second call leaves the
    // instance not ready to show.
    canShowRTBRewardVideo = false;
    isOnErrorListenFlg = false;

    // 重複ロード防止
    if (isRTBLoading) {
      mLog.debug(TAG, "Double load prevention");
      if(mListener != null){
        mListener.didFailToLoadWithError(new GNSVideoRewardException("Privonia", 9001, "Double load prevention"));
      }
      return false;
    }
    // Set before the connectivity check; each failure branch below clears it again.
    isRTBLoading = true;

    // 接続し確認
    if (!GNUtil.isConnected(mActivity)) {
      isRTBLoading = false;
      if(mListener != null){
        mListener.didFailToLoadWithError(new GNSVideoRewardException("Privonia", 9001, "The Internet connection appears to be offline."));
      }
      return false;
    }

    try {
      // A new request is built on each call, with this instance as listener, so the outcome
      // arrives in onNativeAdsLoaded or onNativeAdsFailedToLoad. Returning true only means the
      // request started.
      mNativeAdRequest = new GNNativeAdRequest(mActivity, this.mZoneId);
      mNativeAdRequest.setAdListener(this);
      mNativeAdRequest.loadAds(mActivity);
    } catch (Exception e) {
      if(mListener != null){
        mListener.didFailToLoadWithError(new GNSVideoRewardException("Privonia", 9001, e.getLocalizedMessage()));
      }
      isRTBLoading = false;
      return false;
    }
    return true;
  }

  /**
   * [en]Returns whether show() is possible.
   * [jp]GNSRewardVideoPlayerViewが表示可能かを返します
   * @return  [en]Video could be shown：true or could not：false
   */
  public boolean canShow() {
    // RTB mode needs an ad with video content that the view has reported ready. Mediator mode
    // needs a mediator with at least one playable entry.
    if(mIsUsingRTB) {
      return (mGNNativeAd != null && mGNNativeAd.hasVideoContent() && canShowRTBRewardVideo);
    } else {
      return mMediator != null && !mMediator.getPlayableList().isEmpty();
    }
  }

  /**
   * [en]Request to display a video.
   * [jp]動画配信をリクエストします。
   * @return [en]true if request sent, otherwise false. [jp]リクエスト成功時：true、それ以外：false
   */
  @Deprecated
  synchronized public boolean loadRequest() {
    // The deprecated overload always uses the mediator path.
    return loadRequest(false);
  }

  /**
   * [en]Request to display a video. (with RTB option)
   * [jp]動画配信をリクエストします。(RTB有効化をサポート)
   * @param isRTB true：RTB, false：非RTB
   * @return [en]true if request sent, otherwise false. [jp]リクエスト成功時：true、それ以外：false
   */
  synchronized public boolean loadRequest(boolean isRTB) {
    boolean result = false;
    isOnErrorListenFlg = false;
    mLog.i(TAG, "loadRequest zoneID=" + this.mZoneId);
    // The mode is stored before any check, so a failed RTB load still sends canShow() and show()
    // down the RTB branch.
    mIsUsingRTB = isRTB;
    if(isRTB){
      return loadRTBAds();
    }else{
      if (mMediator != null) {
        try{
          if(!GNUtil.isConnected(mActivity)){
            // Being offline is reported as code 1001 and any other exception as 9001 with its
            // message. A null mediator is only logged, and the call returns false without a
            // listener callback.
            throw new GNSVideoRewardException("Privonia", 1001);
          }
          mMediator.loadRequest();
          result = true;
        }catch(GNSVideoRewardException rewardException){
          if(mListener != null){
            mListener.didFailToLoadWithError(rewardException);
          }
        }catch(Exception e){
          mLog.debug_w(TAG, e.getMessage());
          if(mListener != null){
            mListener.didFailToLoadWithError(new GNSVideoRewardException("Privonia", 9001, e.getMessage()));
          }
        }
      }else{
        mLog.w(TAG, "can not loadRequest because Mediator is null");
      }
    }

    return result;
  }

  /**
   * ネイティブ広告獲得ができなかったことの通知
   */
  @Override
  public void onNativeAdsFailedToLoad(GNSException error) {
    mLog.i(TAG, "onNativeAdsFailedToLoad");
    // Clearing the flag lets the next loadRequest(true) go ahead instead of being rejected as a
    // double load.
    this.isRTBLoading = false;
    if(mListener != null){
      mListener.didFailToLoadWithError(new GNSVideoRewardException("Privonia", 9001, error.getMessage()));
    }
  }

  /**
   * ネイティブ広告を取得できた事の通知
   */
  @Override
  public void onNativeAdsLoaded(GNNativeAd[] aNativeAdList) {
    mLog.i(TAG, "onNativeAdsLoaded");
    // Only the first ad is used. A null or empty array, or an ad without a view, is reported as
    // "onNativeAdsLoaded empty" and ends the load. With a view, isRTBLoading stays true until the
    // view reports ready or fails.
    if(aNativeAdList != null && aNativeAdList.length > 0){
      mGNNativeAd = aNativeAdList[0];
      mVideoView = mGNNativeAd.getRewardVideoPlayerView();
      // The static and per-instance fields get the same view; destroyInternal compares them later.
      mOwnVideoView = mVideoView;
      if(mVideoView != null){
        mVideoView.setListener(this);
        mVideoView.setActivity(mActivity);
        mVideoView.load(mGNNativeAd);
      }else{
        if(mListener != null){
          mListener.didFailToLoadWithError(new GNSVideoRewardException("Privonia", 9001, "onNativeAdsLoaded empty"));
        }
        isRTBLoading = false;
      }
    }else{
      if(mListener != null){
        mListener.didFailToLoadWithError(new GNSVideoRewardException("Privonia", 9001, "onNativeAdsLoaded empty"));
      }
      isRTBLoading = false;
    }
  }

  /**
   * ネイティブ広告をクリックした際
   */
  @Override
  public boolean onShouldStartInternalBrowserWithClick(String url) {
    return false;
  }

  /**
   * 動画広告を再生完了時に呼び出し
   * @param view
   */
  @Override
  public void onVideoPlayComplete(GNSNativeVideoPlayerView view) {
    mLog.i(TAG, "onVideoPlayComplete");
    // The reward is passed on only for ads marked as reward video, built from the ad's reward type
    // and amount.
    if(mListener!= null && mGNNativeAd.isRewardVideo()){
      GNSVideoRewardData data = new GNSVideoRewardData(mGNNativeAd.rewardType);
      data.amount = mGNNativeAd.rewardAmount;
      mListener.didRewardUserWithReward(data);
    }
  }

  /**
   * 動画広告を再生時に呼び出し
   * @param view
   */
  @Override
  public void onVideoStartPlaying(GNSNativeVideoPlayerView view) {
    mLog.i(TAG, "onVideoStartPlaying");
    if(mListener!= null && mGNNativeAd.isRewardVideo()){
      GNSVideoRewardData data = new GNSVideoRewardData(mGNNativeAd.rewardType);
      data.amount = mGNNativeAd.rewardAmount;
      mListener.rewardVideoAdDidStartPlaying(data);
    }
  }

  /**
   * 動画広告を終了時に呼び出し
   * @param view
   */
  @Override
  public void onVideoClose(GNSNativeVideoPlayerView view) {
    mLog.i(TAG, "onVideoClose");
    if(mListener!= null && mGNNativeAd.isRewardVideo()){
      GNSVideoRewardData data = new GNSVideoRewardData(mGNNativeAd.rewardType);
      data.amount = mGNNativeAd.rewardAmount;
      mListener.rewardVideoAdDidClose(data);
    }
    // The player activity is closed whether or not the listener was told.
    GNSRewardVideoActivity.closeGNSRewardVideoActivity();
  }

  /**
   * 動画広告の生成時に呼び出し
   * @param view
   */
  @Override
  public void onVideoReceiveSetting(GNSNativeVideoPlayerView view) {
    mLog.i(TAG, "onVideoReceiveSetting");
    isRTBLoading = false;
    // The RTB ad becomes showable. The listener gets the network tag "RTB", unlike the mediator
    // path, where the mediator supplies its own events.
    canShowRTBRewardVideo = true;
    if(mListener!= null){
      mListener.rewardVideoAdDidReceiveAd("RTB");
    }
  }

  /**
   * 動画広告の生成時エラーに呼び出し
   * @param view
   * @param error
   */
  @Override
  public void onVideoFailWithError(GNSNativeVideoPlayerView view,
      GNSException error) {
    mLog.i(TAG, "onVideoFailWithError");
    isRTBLoading = false;
    // Only the first error after a reset reaches the listener, and the player activity is closed
    // either way.
    if(mListener!= null && !isOnErrorListenFlg){
      mListener.didFailToLoadWithError(new GNSVideoRewardException("Privonia", 9001, error.getMessage()));
      isOnErrorListenFlg = true;
    }
    GNSRewardVideoActivity.closeGNSRewardVideoActivity();
  }

  /**
   * [en]Shortcut to AdInspector (Ad Network Certification Tool).
   * [jp]Ad Inspector (広告ネットワーク動作確認ツール)のショートカットメソッドです
   * @param fromActivity [en]A reference of activity that show the inspector. [jp]Ad Inspectorを呼び起こすアクティビティ
   * @param listener [en]A GNSAdInspectorListener object called when inspector closes. [jp]GNSAdInspectorのclose()時の通知を受け取るリスナ
   */
  public void openAdInspector(Activity fromActivity, GNSAdInspectorListener listener) {
    openAdInspector(fromActivity, listener, null);
  }

  /**
   * [en]Shortcut to AdInspector (Ad Network Certification Tool, with the set of ZoneID).
   * [jp]Ad Inspector (広告ネットワーク動作確認ツール, with the set of ZoneID)のショートカットメソッドです
   * @param fromActivity [en]A reference of activity that show the inspector. [jp]Ad Inspectorを呼び起こすアクティビティ
   * @param listener [en]A GNSAdInspectorListener object called when inspector closes. [jp]GNSAdInspectorのclose()時の通知を受け取るリスナ
   * @param zoneId [en]A zone ID for AdInspector(if NULL, getZoneId).[jp]AdInspectorのzone ID(NULLならsetZoneId()でセット済みのものが使用されます)
   */
  public void openAdInspector(Activity fromActivity, GNSAdInspectorListener listener, String zoneId) {
    // Set zoneId
    if (zoneId != null) {
      // A zone given here is applied only when it is non-empty and the instance has no zone yet;
      // an existing zone is never overwritten.
      if (!zoneId.isEmpty()) {
        if (this.mZoneId == null || this.mZoneId.isEmpty()) {
          this.mZoneId = zoneId;
          if (mMediator != null) mMediator.setZoneId(zoneId);
        }
      }
    }

    // Waterfall info is extracted only when a mediator exists; otherwise null is passed along with
    // the null mediator.
    GNSAdInspector.launchInspector(fromActivity,
        mMediator != null ? GNSInspectorBridge.extractWaterfallInfo(mMediator) : null, listener, mMediator);
  }

  /**
   * [en]Enables/disables custom ad networks.
   * [jp]カスタムアドネットワークの有効と無効を設定します。
   * @param enabled [en]true to enabled, false to disable. [jp]有効状態 true:有効, false:無効
   */
  public void setCustomAdNetworkEnabled(boolean enabled) {
    GNSAdInspector.setCustomAdNetworkEnabled(enabled);
  }

  /**
   * [en]Set the reward video ad event listener.
   * [jp]イベント受信用リスナーを設定します。
   * @param listener [en]An event listener [jp]イベント受信用リスナー
   */
  public void setRewardVideoAdListener(GNSRewardVideoAdListener listener) {
    this.mListener = listener;
    // The listener is kept locally for RTB callbacks and also handed to the mediator for its own
    // events.
    this.mMediator.setRewardVideoAdListener(listener);
  }

  public void setZoneId(String zoneId) {
    this.mZoneId = zoneId;
    // Unlike openAdInspector, this overwrites the zone unconditionally. RTB requests read mZoneId
    // when the load starts.
    this.mMediator.setZoneId(zoneId);
  }

  /**
   * [en]Show a video.
   * [jp]動画配信を行います。
   * @return [en]true if request sent, otherwise false. [jp]リクエスト成功時：true、それ以外：false
   */
  synchronized public boolean show() {
    boolean result = false;
    isOnErrorListenFlg = false;
    mLog.i(TAG, "show Start");
    // In RTB mode, readiness is checked first (10511), then connectivity (1001). Returning true
    // means the player activity was started, not that playback began.
    if(mIsUsingRTB){
      try{
        if(!canShow()){
          throw new GNSVideoRewardException("Privonia", 10511);
        }
        if(!GNUtil.isConnected(mActivity)){
          throw new GNSVideoRewardException("Privonia", 1001);
        }
        Intent intent = new Intent();
        intent.setClass(mActivity,GNSRewardVideoActivity.class);
        mActivity.startActivity(intent);
        result = true;
      } catch (GNSVideoRewardException rewardException) {
        if(mListener != null){
          mListener.didFailToLoadWithError(rewardException);
        }
      } catch (Exception e) {
        mLog.debug_w(TAG, e.getMessage());
        if(mListener != null){
          mListener.didFailToLoadWithError(new GNSVideoRewardException("Privonia", 9001, e.getMessage()));
        }
      }
    }else{
      if (mMediator != null) {
        try {
          // mPrevPlaying means a video is still playing, so this returns 10521 before readiness is
          // even checked.
          if (mMediator.mPrevPlaying){
            throw new GNSVideoRewardException("Privonia", 10521);
          }
          if(!canShow()){
            throw new GNSVideoRewardException("Privonia", 10511);
          }
          if(!GNUtil.isConnected(mActivity)){
            throw new GNSVideoRewardException("Privonia", 1001);
          }
          mMediator.show();
          result = true;
        } catch (GNSVideoRewardException rewardException) {
          if(mListener != null){
            mListener.didFailToLoadWithError(rewardException);
          }
        } catch (Exception e) {
          mLog.debug_w(TAG, e.getMessage());
          // An unexpected failure resets mPrevPlaying, so a later show() is not blocked with
          // 10521.
          mMediator.mPrevPlaying = false;
          if(mListener != null){
            mListener.didFailToLoadWithError(new GNSVideoRewardException("Privonia", 9001, e.getMessage()));
          }
        }
      }else{
        // A null mediator is only logged; show() returns false with no listener callback.
        mLog.w(TAG, "can not show because Mediator is null");
      }
    }
    return result;
  }

}
