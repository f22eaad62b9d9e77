/*
 * Holds the state of one waterfall slot in protected fields, which subclasses update as a load and
 * a show go on; the waterfall reads that state through the getters here. In the base class,
 * isMainAd is the only kind check that answers true. isAdLoaded answers false, and the request,
 * show, destroy, pause and resume hooks are empty.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.AdCallbackHolder;
import com.google.android.gms.ads.LoadAdError;

/**
 * Base for one waterfall ad slot: its config entry, request batch and round, and load and show
 * state. Subclasses load and show; the base versions do nothing or report not loaded.
 */
public class AdmobWaterfallAdBaseItem {
    /**
     * Outcome of the last load.
     */
    public enum ResultType {
        RESULT_LOADED,
        RESULT_LOAD_ERROR,
        RESULT_TRY_LOAD_ERROR
    }

    protected boolean mIsGuaranteeAd = false;
    protected int mIndex = -1;
    /**
     * Starts as Integer.MAX_VALUE widened to float (2.14748365E9), next to mIndex at -1. Both keep
     * these values until a subclass assigns them.
     */
    protected float mPriority = Integer.MAX_VALUE;
    protected String mAdUnitId = "";
    protected String mAdType = "baseAd";
    protected long mConcurrencyIndex = 0;
    protected int mCurRound = 0;
    protected boolean mHasResponse = false;
    protected boolean mHasShowed = false;
    protected boolean mHasShowCompleted = false;
    protected boolean mShowAsRewardAd = false;
    protected boolean mShowAsAppOpenAd = false;
    protected long mStartTime = 0;
    protected long mLoadedTime = 0;
    protected String mRevenueValueList = "";
    /**
     * The base never sets this field. Null means that no load outcome has been recorded yet.
     */
    protected ResultType mResultType = null;
    protected LoadAdError mLoadAdError = null;
    protected String mErrCode = "";
    protected String mErrMsg = "";
    /** Config token of a single-worker request, set by AdmobWaterfallContainer.addRequestItem */
    AdCallbackHolder.AdCallback configRequest = null;

    public String getAdTypeStr() {
        return mAdType;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public int getIndex() {
        return mIndex;
    }

    public float getPriority() {
        return mPriority;
    }

    public int getCurRound() {
        return mCurRound;
    }

    public long getConcurrencyIndex() {
        return mConcurrencyIndex;
    }

    public boolean hasResponse() {
        return mHasResponse;
    }

    public boolean hasShowed() {
        return mHasShowed;
    }

    public void setHasShowed(boolean hasShowed) {
        mHasShowed = hasShowed;
    }

    public boolean hasShowCompleted() {
        return mHasShowCompleted;
    }

    public boolean isGuaranteeAd() {
        return mIsGuaranteeAd;
    }

    /**
     * The base reports not loaded. toString calls this method, so a subclass override also shows
     * in the log line.
     */
    public boolean isAdLoaded() {
        return false;
    }

    public boolean isNativeAd() {
        return false;
    }

    public boolean isInlineBannerAd() {
        return false;
    }

    public boolean isDouble() {
        return false;
    }

    /**
     * Unlike the other kind checks here, which default to false, this one defaults to true.
     */
    public boolean isMainAd() {
        return true;
    }

    /**
     * True when the ad is loaded through Ad Manager.
     */
    public boolean isGam() {
        return false;
    }

    public boolean IsShowAsRewardAd() {
        return mShowAsRewardAd;
    }

    public void setIsShowAsRewardAd(boolean isShowAsRewardAd) {
        mShowAsRewardAd = isShowAsRewardAd;
    }

    public boolean IsShowAsAppOpenAd() {
        return mShowAsAppOpenAd;
    }

    public void setIsShowAsAppOpenAd(boolean isShowAsAppOpenAd) {
        mShowAsAppOpenAd = isShowAsAppOpenAd;
    }

    public void requestAd() {
    }

    public void doShowAd(String revenueValueList) {
    }

    public void destroy() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * A fresh base item prints "[baseAd index=-1, priority=2.14748365E9, round=0, batch=0,
     * response=false, loaded=false, showed=false]".
     */
    @Override
    public String toString() {
        return "[" + mAdType + " index=" + mIndex + ", priority=" + mPriority + ", round=" + mCurRound
                + ", batch=" + mConcurrencyIndex + ", response=" + mHasResponse + ", loaded=" + isAdLoaded()
                + ", showed=" + mHasShowed + "]";
    }
}
