/*
 * Holds the common state of one ad slot in the waterfall: its index, container index, priority, ad
 * unit id, type tag and flags for response, shown, show completed and reward mode. Subclasses fill
 * in requestAd, doShowAd, isAdLoaded and destroy; the base versions do nothing and report the ad
 * as not loaded. compareTo orders items by priority value, so the lowest value is the most
 * preferred.
 */
package cn.garnovex.toolkit.waterfallad;

public class AdmobWaterfallAdBaseItem implements Comparable<AdmobWaterfallAdBaseItem>{
    protected boolean mIsGuaranteeAd = false;
    protected int mIndex = -1;
    protected int mContainerIndex = -1;
    /**
     * An integer maximum stored as a float, so an item whose priority was never set sorts after
     * every configured item.
     */
    protected float mPriority = Integer.MAX_VALUE;
    protected String mAdUnitId = "";
    protected String mAdType = "baseAd";
    protected boolean mHasResponse = false;
    protected boolean mHasShowed = false;
    protected boolean mHasShowCompleted = false;
    protected boolean mShowAsRewardAd = false;

    /**
     * A lower priority value sorts first. Equal priorities are ordered by index and then identity,
     * so distinct items still count as distinct entries in a TreeSet.
     */
    public int compareTo(AdmobWaterfallAdBaseItem another) {
        if(this == another){
            return 0;
        }
        int result = Float.compare(mPriority, another.getPriority());
        if(result != 0){
            return result;
        }
        result = Integer.compare(mIndex, another.getIndex());
        if(result != 0){
            return result;
        }
        return Integer.compare(System.identityHashCode(this), System.identityHashCode(another));
    }

    public boolean IsShowAsRewardAd(){
        return mShowAsRewardAd;
    }
    public void destroy() {

    }

    public void doShowAd() {
    }

    public String getAdTypeStr() {
        return mAdType;
    }
    public String getAdUnitId() {
        return mAdUnitId;
    }
    public int getContainerIndex() {return mContainerIndex;}
    public int getIndex() {
        return mIndex;
    }

    public float getPriority() {
        return mPriority;
    }

    public boolean hasResponse() {
        return mHasResponse;
    }

    public boolean hasShowCompleted() {
        return mHasShowCompleted;
    }

    public boolean hasShowed() {
        return mHasShowed;
    }

    /**
     * The base item never counts as loaded, so the library's loaded-and-unshown scans skip any
     * subclass that does not override this.
     */
    public boolean isAdLoaded() {
        return false;
    }

    public boolean isGuaranteeAd() {
        return mIsGuaranteeAd;
    }

    public void requestAd() {
    }
    public void setIsShowAsRewardAd(boolean isShowAsRewardAd){
        mShowAsRewardAd = isShowAsRewardAd;
    }

    @Override
    public String toString() {
        return "";
    }
}
