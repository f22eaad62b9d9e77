package jp.co.privonia.gnadsdk.rewardvideo;

/**
 * Events for both RTB and mediated ads. The RTB path passes "RTB" as the network tag. Load and
 * show failures both arrive through didFailToLoadWithError.
 */
public interface GNSRewardVideoAdListener {
  
  /**
   * [jp]動画広告配信完了時</br>
   * <b>NOTE:</b> 広告オブジェクトが生成された時のコールバックです。</br>
   * [en]Callback when video is received.</br>
   * <b>NOTE:</b> Callback of the moment of ad object is created.</br>
   * [cn]广告对象生成时的回调。</br>
   */
  public abstract void rewardVideoAdDidReceiveAd(String adNetworkTag);
  
  /**
   * [jp]エラー発生時</br>
   * [en]Thrown callback when any error occurred.</br> 
   * @param exception エラー情報
   */
  public abstract void didFailToLoadWithError(GNSVideoRewardException exception);
  
  /**
   * [jp]動画再生開始時</br>
   * [en]Thrown callback when video was played.</br> 
   * @param rewardData 報酬情報
   */
  public abstract void rewardVideoAdDidStartPlaying(GNSVideoRewardData rewardData);
  
  /**
   * [jp]ユーザーが終了時</br>
   * [en]Thrown callback when video was closed.</br> 
   * @param rewardData 報酬情報
   */
  public abstract void rewardVideoAdDidClose(GNSVideoRewardData rewardData);
  
  /**
   * [jp]ユーザーが完了時に報酬化したとき のコールバック</br>
   * [en]Thrown callback when rewarded user.</br> 
   * @param rewardData 報酬情報
   */
  public abstract void didRewardUserWithReward(GNSVideoRewardData rewardData);

}
