/*
 * Loads and shows one Admob interstitial at a time from up to three ad units: first, middle and
 * secondary, each used only when its id is non-empty. requestAds starts a chain, and
 * impRequestFullAd loads, on the UI thread, whichever unit the two used-flags select. On a load
 * failure the listener moves to the next configured unit and retries after two seconds. A
 * successful load sets the finished flag. showInterstitialAds shows the unit that loaded and
 * clears the flags; after a close the listener notifies the caller and requests again after three
 * seconds.
 */
package cn.garnovex.toolkit.full;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdmobInterstitialAds implements IInterstitialAds {

    public static String Tag = "full_ads_admob";//TAG
    private Cocos2dxActivity mActivity;//Activity
    private InterstitialAdsListener mFullAdsListener = null;//结果回调

    private InterstitialAd m_FirstFullAdUnit = null;//第一个广告单元
    private InterstitialAd m_SecondaryFullAdUnit = null;//第二广告单元
    private InterstitialAd m_MiddleUnitAdUnit = null; //中介产生的新广告

    //加入中介新广告的广告ID
    private String m_MiddleUnitFullId = null;//中介广告ID


    private String m_firstFullAdId = null;//第一个广告ID
    private String m_secondaryFullId = null;//第二广告ID
    /**
     * Together with m_isSecondaryFullUsed this marks the current unit: neither set means first,
     * only this one means middle, and a set secondary flag means secondary whatever this flag
     * holds.
     */
    private boolean m_isMiddleFullUsed = false;//是否在用中介广告单元
    private boolean m_isSecondaryFullUsed = false;//是否在用第二广告单元
    /**
     * Set only by a successful load; a failed load or showInterstitialAds clears it, and
     * requestAds does nothing while it is true.
     */
    private boolean m_isFullAdFinished = false;//广告是否加载完成
    /**
     * Busy mark that makes requestAds return early; it spans the whole fallback chain, not a
     * single load.
     */
    private boolean m_isFullAdRequesting = false;//是否正在请求广告


    //设置第一个广告ID
    public void init(Cocos2dxActivity mActivity, String firstFullAdId) {
        this.mActivity = mActivity;
        m_firstFullAdId = firstFullAdId;
    }

    //设置第二广告ID
    public void setSecondFullId(String secondaryFullId) {
        m_secondaryFullId = secondaryFullId;
    }

    //设置中介广告ID
    public void setMiddleUnitFullId(String MiddleUnitFullId) {
        m_MiddleUnitFullId = MiddleUnitFullId;
    }

    public void setInterstitialAdsListener(InterstitialAdsListener myListener) {
        mFullAdsListener = myListener;
    }


    //广告是否加载完毕
    public boolean isAdsLoaded() {
        return m_isFullAdFinished;
    }


    //广告请求
    public void requestAds() {


        // A loaded ad that has not yet been shown blocks new requests, and a chain already in
        // progress is not restarted.
        if (!m_isFullAdFinished) {
            if (m_isFullAdRequesting) {
                return;
            }
            // Clearing both flags restarts the chain at the first unit, or at the next configured
            // one when the first id is empty.
            m_isSecondaryFullUsed =false;
            m_isMiddleFullUsed =false;
            m_isFullAdRequesting = true;
            Log.i(Tag, "doRequestFullAd");
            impRequestFullAd(); //执行真正的请求

        }
    }


    //广告请求真正实现
    private void impRequestFullAd() {
        // Units are created and loaded on the UI thread, so the flags are read when this post
        // runs, not when it was queued.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {

                    // Branch order picks the unit: secondary once flagged; else first, unless
                    // middle is flagged; else middle; else secondary when no first or middle id is
                    // set. Example: first id empty and middle id set gives a middle load that sets
                    // the middle flag.
                    if (m_isSecondaryFullUsed && m_secondaryFullId != null && !m_secondaryFullId.isEmpty()) {
                        Log.i(Tag, "m_SecondaryFullAdUnit");
                        // Each unit object is created once and reused; its listener is set again
                        // before every load because the failure path detaches it.
                        if (null == m_SecondaryFullAdUnit) {

                            m_SecondaryFullAdUnit = new InterstitialAd(mActivity);
                            m_SecondaryFullAdUnit
                                    .setAdUnitId(m_secondaryFullId);

                        }
                        m_SecondaryFullAdUnit.setAdListener(mAdmobListener);
                        m_SecondaryFullAdUnit.loadAd(getAdRequest());
                    } else if (!m_isMiddleFullUsed && m_firstFullAdId != null && !m_firstFullAdId.isEmpty()) {
                        Log.i(Tag, "m_FirstFullAdUnit");
                        if (null == m_FirstFullAdUnit) {
                            m_FirstFullAdUnit = new InterstitialAd(mActivity);
                            m_FirstFullAdUnit.setAdUnitId(m_firstFullAdId);

                        }
                        m_FirstFullAdUnit.setAdListener(mAdmobListener);
                        m_FirstFullAdUnit.loadAd(getAdRequest());
                    }
                    else if( !m_isSecondaryFullUsed&& m_MiddleUnitFullId !=null&&!m_MiddleUnitFullId.isEmpty())
                    {
                        Log.i(Tag, "m_isSecondaryFullUsed");
                        // Marked here as well, so that a failure is attributed to the middle unit
                        // when the first id is empty.
                        m_isMiddleFullUsed = true;
                        if(null == m_MiddleUnitAdUnit)
                        {
                            m_MiddleUnitAdUnit= new InterstitialAd(mActivity);
                            m_MiddleUnitAdUnit.setAdUnitId(m_MiddleUnitFullId);
                        }
                        m_MiddleUnitAdUnit.setAdListener(mAdmobListener);
                        m_MiddleUnitAdUnit.loadAd(getAdRequest());
                    }
                    else if (m_secondaryFullId!=null&&!m_secondaryFullId.isEmpty()) {
                        Log.i(Tag, "m_secondaryFullId");
                        // Reached only when neither the first nor the middle unit can be used;
                        // setting the flag routes the failure handler and showInterstitialAds to
                        // this unit.
                        m_isSecondaryFullUsed = true;
                        if (null == m_SecondaryFullAdUnit) {

                            m_SecondaryFullAdUnit = new InterstitialAd(mActivity);
                            m_SecondaryFullAdUnit
                                    .setAdUnitId(m_secondaryFullId);

                        }
                        m_SecondaryFullAdUnit.setAdListener(mAdmobListener);
                        m_SecondaryFullAdUnit.loadAd(getAdRequest());

                    }




                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //展示广告
    public void showInterstitialAds() {
        // With no loaded ad the caller still gets onAdClosed on the UI thread, so it can carry on
        // as if an ad had been shown and closed.
        if (!m_isFullAdFinished) {
            Log.i(Tag, "no full ad");
            mActivity.runOnUiThread(new Runnable() {
                public void run() {

                    if (mFullAdsListener != null) {
                        mFullAdsListener.onAdClosed();
                    }

                }
            });
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Checked again because the flag can change between posting this block and running
                // it.
                if (m_isFullAdFinished) {

                    // The flags pick the unit that loaded: first when middle was never reached,
                    // middle when secondary was not reached, otherwise secondary.
                    if (!m_isMiddleFullUsed && null != m_FirstFullAdUnit && m_FirstFullAdUnit.isLoaded()) {
                        m_FirstFullAdUnit.show();
                    }
                    else if(!m_isSecondaryFullUsed&& null != m_MiddleUnitAdUnit && m_MiddleUnitAdUnit.isLoaded())
                    {
                        m_MiddleUnitAdUnit.show();
                    }
                    else if (m_isSecondaryFullUsed && null != m_SecondaryFullAdUnit && m_SecondaryFullAdUnit.isLoaded()) {
                        m_SecondaryFullAdUnit.show();
                    }
                } else {
                    if (mFullAdsListener != null) {
                        mFullAdsListener.onAdClosed();
                    }

                }
                // Reset after the show call whether or not a unit was shown, so requestAds is no
                // longer blocked by the finished flag.
                m_isFullAdFinished = false;
                m_isSecondaryFullUsed = false;
                m_isMiddleFullUsed =false;
            }
        });
    }


    //AdRequest的创建
    private AdRequest getAdRequest() {
        Log.i(Tag, "getAdRequest");
        // Plain request with no extra targeting, built fresh for every load.
        return (new AdRequest.Builder()).build();
    }

    //没有使用
    public void onPause() {
    }

    //没有使用
    public void onResume() {
    }

    //延时请求广告
    private void DelayRequestHandler() {
        // Re-request three seconds after a close; it goes through requestAds, so the loaded and
        // busy guards still apply.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        requestAds();
                    }
                });
            }
        }, 3000);
    }

    //延时请求全插屏
    private void DelayRequestFullAd() {
        // Retries two seconds after a failure by calling impRequestFullAd directly, so the flags
        // set by the failure handler are kept and the busy mark does not block the retry.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        impRequestFullAd();
                    }
                });
            }
        }, 2000);
    }

    //全插屏广告监听
    private AdListener mAdmobListener = new AdListener() {
        //广告加载成功
        public void onAdLoaded() {
            super.onAdLoaded();
            Log.i(Tag, "full onAdLoaded");
            // Ends the chain and makes the ad showable; the used-flags are left as they are, so
            // showInterstitialAds knows which unit holds the ad.
            m_isFullAdRequesting = false;
            m_isFullAdFinished = true;
        }


        // 广告加载失败。将会收到以下错误消息中的一个： ERROR_CODE_INTERNAL_ERROR, ERROR_CODE_INVALID_REQUEST,ERROR_CODE_NETWORK_ERROR, 或 ERROR_CODE_NO_FILL
        public void onAdFailedToLoad(int error) {
            // The failed unit's listener is detached. The busy mark stays set while a fallback
            // is pending, so requestAds stays blocked, and is cleared once the chain stops.
            m_isFullAdFinished = false;


            // Secondary is checked first because its flag can be set together with the middle
            // flag.
            if (m_isSecondaryFullUsed) {
                m_isFullAdRequesting = false;
                Log.i(Tag, "secondary Listener ...");
                m_SecondaryFullAdUnit.setAdListener(null);
            }
            else if(m_isMiddleFullUsed)
            {
                Log.i(Tag,"Middle Listener ...");
                m_MiddleUnitAdUnit.setAdListener(null);
            }
            else {
                Log.i(Tag, "First  Listener...");
                m_FirstFullAdUnit.setAdListener(null);
            }
            // The error code only chooses the log text; the retry below does not depend on it, and
            // unknown codes get the default label.
            String strError = null;
            switch (error) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    strError = "Internal error";
                    break;

                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    strError = "Invalid request";
                    break;

                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    strError = "Network Error";
                    break;

                case AdRequest.ERROR_CODE_NO_FILL:
                    strError = "No fill";
                    break;

                default:
                    strError = "??????";
                    break;
            }

            Log.e(Tag, "full onAdFailedToLoad->reason:" + strError);


            // Middle is tried first if configured and not yet used, then secondary. Example: with
            // both ids set, the first unit fails and the middle unit loads two seconds later; if
            // middle fails, secondary loads; if that also fails, the chain stops.
            if (!m_isMiddleFullUsed&&null != m_MiddleUnitFullId &&!m_MiddleUnitFullId.isEmpty()) {
                m_isMiddleFullUsed =true;
                Log.i(Tag, "change to Middle full unit ...");
                DelayRequestFullAd();

            }
            else if (!m_isSecondaryFullUsed && null != m_secondaryFullId && !m_secondaryFullId.isEmpty()) {
                m_isSecondaryFullUsed = true;
                Log.i(Tag, "change to secondary full unit ...");
                DelayRequestFullAd();
            }
            else {
                m_isFullAdRequesting = false;
            }
        }

        //广告关闭
        public void onAdClosed() {
            super.onAdClosed();

            // The re-request is scheduled only when a caller listener is set.
            if (mFullAdsListener != null) {
                mFullAdsListener.onAdClosed();
                DelayRequestHandler();
            }
        }
    };


}
