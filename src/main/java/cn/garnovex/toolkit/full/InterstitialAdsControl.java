/*
 * Owns one AdmobInterstitialAds. Every method other than initAdmobAds does nothing until
 * initAdmobAds has run, so before init isAdsLoaded returns false and the other calls have no
 * effect.
 */
package cn.garnovex.toolkit.full;

import org.cocos2dx.lib.Cocos2dxActivity;

/*
    实质上是AdmobInterstitialAds的封装
        避免直接调用AdmobInterstitialAds的方法
 */
public class InterstitialAdsControl {

    private AdmobInterstitialAds mAdmobInterstitialLibrary;//实际执行
    private boolean mIsAdmobInitialized = false;

    //设置广告的ID
    public void initAdmobAds(Cocos2dxActivity mActivity, String admobId) {
        mIsAdmobInitialized = true;
        // Calling again replaces the instance, dropping the ids, listener and any loaded ad held
        // by the earlier one.
        mAdmobInterstitialLibrary = new AdmobInterstitialAds();
        mAdmobInterstitialLibrary.init(mActivity, admobId);

    }

    //设置第二广告的ID
    public void setAdmobSecondaryId(String secondaryId) {
        // Ids passed before initAdmobAds are dropped, so call this after it.
        if (mIsAdmobInitialized) {

            mAdmobInterstitialLibrary.setSecondFullId(secondaryId);
        }
    }

    //设置中介的广告ID
    public void setAdmobMiddleUnitId(String MiddleId) {
        if (mIsAdmobInitialized) {

            mAdmobInterstitialLibrary.setMiddleUnitFullId(MiddleId);
        }
    }


    //设置监听
    public void setInterstitialListener(IInterstitialAds.InterstitialAdsListener myListener) {
        if (mIsAdmobInitialized) {
            mAdmobInterstitialLibrary.setInterstitialAdsListener(myListener);
        }
    }

    public void onResume() {
        if (mIsAdmobInitialized) {
            mAdmobInterstitialLibrary.onResume();
        }
    }

    public void onPause() {
        if (mIsAdmobInitialized) {
            mAdmobInterstitialLibrary.onPause();
        }
    }

    //请求广告
    public void requestAds() {
        if (mIsAdmobInitialized) {
            mAdmobInterstitialLibrary.requestAds();
        }
    }

    public void showAds() {
        if (mIsAdmobInitialized) {
            // Shows only when loaded, so the unloaded branch of showInterstitialAds, which reports
            // onAdClosed at once, is not reached from here and the caller gets no callback.
            if (mAdmobInterstitialLibrary.isAdsLoaded())
                mAdmobInterstitialLibrary.showInterstitialAds();
        }

    }

    public boolean isAdsLoaded() {
        // Short-circuit keeps the unset instance from being used before init.
        return mIsAdmobInitialized && mAdmobInterstitialLibrary.isAdsLoaded();
    }
}
