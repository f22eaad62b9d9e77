/*
 * Abstract base for one banner ad item, holding the load, priority and display-time state that the
 * banner code sorts and times. Each new instance takes the next value of a static counter as its
 * id, so ids rise in creation order and break priority ties in compareTo. Subclasses supply
 * setVisibility and destroy. Display time is displayTime plus the running span since
 * lastDisplayTime, where a lastDisplayTime of zero means the item is not being shown.
 */
package app.banner;

import util.Clock;

/**
 * 전체 광고 - 정보
 */
public abstract class AdItem implements Comparable {

    /**
     * 로드 여부 > 우선순위 > 등록 순서로 정렬
     */
    @Override
    public final int compareTo(Object obj) {
        // A null argument returns -1, so a non-null item sorts ahead of null.
        int result = -1;
        if (obj == null) {
            return result;
        }
        AdItem comObj = (AdItem) obj;
        // Example: this loaded and the other not gives a delta of 1 and a result of -1, so this
        // item sorts first.
        int defAdDelta = (loaded ? 1 : 0) - (comObj.loaded ? 1 : 0);
        if (defAdDelta != 0) {
            //로드된것을 미로드된것보다 선참 배치
            result = defAdDelta * -1;
        } else {
            //우선순위(ofset 100) > ID순서
            int priority = (int) (this.priority * 100);
            int comPriority = (int) (comObj.priority * 100);
            int diffVal = priority - comPriority;
            if (diffVal != 0) {
                result = diffVal;
            } else {    //등록한 순서대로 늘어세움
                // The smaller id, meaning the item created earlier, sorts first.
                result = (int) (this.id - comObj.id);
            }
        }
        return result;
    }

    /**
     * 광고의 디버깅 로그용
     */
    @Override
    public final String toString() {
        return "{AdItem id=" + id + ", type=" + type + ", priority=" + priority + ", index=" + index + ", adUnitId=" + adUnitId
                + ", mIsLoaded=" + loaded + ", mDisplayTime=" + displayTime + ", mLastDisplayTime=" + lastDisplayTime
                + ", mIsPendingDisplay=" + pendingDisplay + "}\n";
    }

    public AdItem() {
        LoadResult result = LoadResult.RESULT_TYPE_UNKNOWN;
        this.label = "";
        this.enabled = false;
        this.loaded = false;
        this.failed = false;
        this.pendingDisplay = false;
        this.hidden = false;
        this.index = -1;
        this.priority = 2147483647;
        this.id = -1;
        this.lastDisplayTime = 0;

        this.displayTime = 0;
        this.type = AdType.Unknown;
        this.adUnitId = "";

        // The counter is incremented before use, so the first item created gets id 1.
        idCounter += 1;
        this.id = idCounter;
    }

    /**
     * 광고의 시간별 뷰의 비지블
     */
    public abstract void setVisibility(final int _visibility);

    /**
     * 광고 삭제
     */
    public abstract void destroy();

    /**
     * 광고가 보여진 총 시간 반환(표시 중이면 lastDisplayTime 이후 경과 시간 포함)
     */
    public final long getTotalDisplayTime() {
        long curTime = Clock.now();

        long ret = displayTime;
        // Example: displayTime 3000 and shown since 1000 ms ago gives 4000. Math.max clamps the
        // span to zero if the clock reads earlier than lastDisplayTime.
        if (lastDisplayTime > 0) {
            ret += Math.max(0, (curTime - lastDisplayTime));
        }
        return ret;
    }


    private long id;
    public boolean enabled;
    public int index;
    public float priority;
    public String adUnitId;
    public long lastDisplayTime;
    public long displayTime;
    public AdType type;
    public String label;
    public boolean loaded;
    public boolean failed;
    public boolean pendingDisplay;
    public boolean hidden;
    /**
     * Shared by all AdItem instances and read only in the constructor.
     */
    private static long idCounter = 0;
}
