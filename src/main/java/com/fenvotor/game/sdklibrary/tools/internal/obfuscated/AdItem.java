/*
 * Base state for one ad slot, shared by the concrete ad types, which fill in setVisibility and
 * destroy. A counter shared by all instances gives each item a rising id. Public fields hold the
 * load result and the display timing. Display time has two parts: displayTime keeps finished
 * spans, and lastDisplayTime marks the start of the span in progress, or 0 when no span is open.
 * getDisplayTime reads the total without changing state, while accumulateDisplayTime folds the
 * open span in and turns whole rotation cycles into the cycles count. compareTo sorts loaded items
 * first, then non-skippable ones, then lower priority, then older ids.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.google.android.gms.ads.LoadAdError;

import java.util.Date;

public abstract class AdItem implements Comparable {
    /**
     * Shared by every instance and pre-incremented in the constructor, so the first item gets id
     * 1.
     */
    private static long mBaseId = 0;

    public enum AdType {
        Unknown,
        Normal,
        Native
    }

    public enum AdResultType {
        RESULT_TYPE_UNKNOWN,
        RESULT_TYPE_NULL,
        RESULT_LOADED,
        RESULT_LOAD_ERROR,
        RESULT_TRY_LOAD_ERROR
    }

    private long mId = -1;
    public boolean visible = false;
    public int index = -1;
    /**
     * The default of Integer.MAX_VALUE puts items with no priority set after all others in
     * compareItem's ascending order.
     */
    public float priority = Integer.MAX_VALUE;//显示的优先级(升序)
    public String adUnitId = "";
    public long lastDisplayTime = 0;//开始显示的时刻，0表示当前未在显示计时
    public long displayTime = 0;
    public AdType type = AdType.Unknown;
    public String label = "";

    //广告请求结果及加载后的状态变量
    public boolean loaded = false;
    public boolean finished = false;
    public boolean pendingDisplay = false;
    public boolean ready = false;

    public long elapsed = 0;
    public long expiry = -1;
    public int cycles = 0; //过去的周期数

    public AdResultType result = AdResultType.RESULT_TYPE_UNKNOWN;
    public LoadAdError loadError = null;
    public AdCallbackHolder.AdCallback callback;


    public AdItem() {
        // Ids rise in creation order, and compareItem uses them as its final tiebreak.
        mId = ++mBaseId;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getId() {
        return mId;
    }

    public LoadAdError getLoadError() {
        return loadError;
    }

    public float getPriority() {
        return this.priority;
    }


    /**
     * 获取显示的时长
     */
    public long getDisplayTime() {
        // Example: displayTime 3000 with a span opened 2000 ms ago returns 5000. If the clock has
        // moved backwards, Math.max adds 0 instead of a negative amount.
        Date today = new Date();
        long currentTime = today.getTime();

        long totalDisplayTime = displayTime;
        long lastDisplayTime = this.lastDisplayTime;
        if (lastDisplayTime > 0) {
            totalDisplayTime += Math.max(0, currentTime - lastDisplayTime);
        }
        return totalDisplayTime;
    }

    public AdType getType() {
        return this.type;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isSkippable() {
        return false;
    }

    ;

    public boolean isFinished() {
        return finished;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isPendingDisplay() {
        return pendingDisplay;
    }

    public boolean isReady() {
        return this.ready;
    }

    @Override
    public String toString() {
        return "{AdItem id=" + mId + ", type=" + type + ", priority=" + priority + ", index=" + index + ", adUnitId=" + adUnitId + ", mIsLoaded=" + loaded + ", mDisplayTime=" + displayTime + ", mLastDisplayTime=" + lastDisplayTime + ", mIsPendingDisplay=" + pendingDisplay + "}\n";
    }

    /**
     * Closes the open span into the stored total. For example, with rotateCycleTime 10000 and a
     * total of 25000, the loop subtracts twice, leaving displayTime 5000 and adding 2 to cycles. A
     * total of exactly 10000 is kept, because the test is strictly greater. rotateCycleTime must
     * be positive, because the loop ends only when the total falls to it or below.
     */
    public void accumulateDisplayTime(long rotateCycleTime) {
        Date today = new Date();
        long currentTime = today.getTime();

        long totalDisplayTime = displayTime;

        long lastDisplayTime = this.lastDisplayTime;
        if (lastDisplayTime > 0) {
            totalDisplayTime += Math.max(0, currentTime - lastDisplayTime);
        }
        //累计时长超过轮播周期时，按周期扣除并计数
        while (totalDisplayTime > rotateCycleTime) {
            totalDisplayTime -= rotateCycleTime;
            cycles++;
        }
        this.displayTime = totalDisplayTime;
        // Timing stops here; the next span starts counting only when lastDisplayTime is set again.
        this.lastDisplayTime = 0;
    }

    public abstract void setVisibility(int visibility, String revenueValueList);

    public abstract void destroy();

    public void setVisibility(int visibility) {
        // Passes an empty revenue list to the subclass implementation.
        setVisibility(visibility, "");
    }

    /**
     * Compares this object to the specified object to determine their relative
     * order.
     *
     * @param o the object to compare to this instance.
     * @return a negative integer if this instance is less than {@code o};
     * a positive integer if this instance is greater than
     * {@code o}; 0 if this instance has the same order as
     * {@code o}.
     * @throws ClassCastException if {@code o} cannot be converted into something
     *                            comparable to {@code this} instance.
     */
    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException when o is not an AdItem.
        return compareItem((AdItem) o);
    }

    public int compareItem(AdItem p) {
        // A negative result sorts this item first, so a null argument always sorts after this
        // item.
        if (p == null) {
            return -1;
        }
        int thisLoaded = isLoaded() ? 1 : 0;
        int otherLoaded = p.isLoaded() ? 1 : 0;
        if (thisLoaded != otherLoaded) {
            // Example: this loaded (1) and the other not (0) gives 0 - 1 = -1, so loaded items
            // come first.
            return otherLoaded - thisLoaded;
        }

        int thisNonSkippable = !isSkippable() ? 1 : 0;
        int otherNonSkippable = !p.isSkippable() ? 1 : 0;
        if (thisNonSkippable != otherNonSkippable) {
            // Non-skippable items sort first; the base isSkippable always returns false, so only
            // subclasses that override it can differ here.
            return otherNonSkippable - thisNonSkippable;
        }

        // Priorities are scaled by 100 and truncated, so values closer than 0.01 can tie: 1.234
        // and 1.239 both become 123.
        int thisPriority = (int) (100.0f * getPriority());
        int otherPriority = (int) (100.f * p.getPriority());
        if (thisPriority != otherPriority) {
            return thisPriority - otherPriority;
        }

        // Last tiebreak: the item created earlier, with the smaller id, sorts first.
        return (int) (mId - p.getId());
    }
}
