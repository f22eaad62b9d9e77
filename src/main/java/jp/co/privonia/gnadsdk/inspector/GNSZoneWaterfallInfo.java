/*
 * Holds one ad zone's fetched settings (timeout, preload, limits, reward) together with its
 * ordered waterfall entries, the winner, and the fetch outcome. It is built from a zone id alone,
 * so fetchSuccess stays false and fetchError and rewardType stay "" until the setters are called.
 * setZoneType keeps the numeric type and its name in step. resolveZoneType works out a usable type
 * when the number is not one of the three known codes. The diagnostic report reads it zone by
 * zone.
 */
package jp.co.privonia.gnadsdk.inspector;

import java.util.ArrayList;
import java.util.List;

/**
 * ゾーン単位のウォーターフォールテスト結果。
 * 1つの広告枠に対する全ネットワークの状態を保持する。
 */
public class GNSZoneWaterfallInfo {

    // ── zoneType 定数 ──
    public static final int ZONE_TYPE_BANNER = 0;
    /**
     * The values 0, 9 and 10 are the same codes that GNSNetworkSdkMap.getAdapterPackage maps to
     * adapter packages.
     */
    public static final int ZONE_TYPE_REWARD_VIDEO = 9;
    public static final int ZONE_TYPE_FULLSCREEN_INTERSTITIAL = 10;

    private String zoneId;
    private int zoneType;
    /**
     * Only setZoneType assigns this, so it stays null until that is called, and StringBuilder
     * appends it as "null" in the report.
     */
    private String zoneTypeName; // "Banner" | "RewardVideo" | "FullscreenInterstitial"
    private boolean preload;
    /**
     * Counted in seconds; the report prints it with an "s" suffix.
     */
    private int timeout; // 秒
    private int limit;
    private int retry;
    private int rate;
    private double rewardAmount;
    private String rewardType;
    /**
     * Kept in insertion order, and the report lists entries in that order; each entry's own
     * position number is printed separately.
     */
    private List<GNSWaterfallEntry> entries;

    // Direct ad レスポンス
    private String directAdResponse;

    // Mediation フラグ
    private boolean isMediation = true;

    // ウィナー情報
    private String winnerAsid;
    private String winnerNetworkName;

    // ゾーン Fetch の結果
    private boolean fetchSuccess;
    private String fetchError;

    public GNSZoneWaterfallInfo(String zoneId) {
        this.zoneId = zoneId;
        this.entries = new ArrayList<>();
        // Starts false so that a zone never marked successful appears in the report as FETCH
        // FAILED, with an empty error.
        this.fetchSuccess = false;
        this.fetchError = "";
        this.rewardType = "";
    }

    /**
     * Appends with no check for duplicates, so adding the same entry twice lists it twice.
     */
    public void addEntry(GNSWaterfallEntry entry) {
        entries.add(entry);
    }

    /**
     * 指定ステータスのエントリ数を返す。
     */
    public int countByStatus(GNSWaterfallEntry.TestStatus status) {
        // Counts exact status matches across all entries, including custom ones, unlike the
        // report's filtered summary.
        int count = 0;
        for (GNSWaterfallEntry e : entries) {
            if (e.getStatus() == status) count++;
        }
        return count;
    }

    public String getDirectAdResponse() {
        return directAdResponse;
    }

    /**
     * Returns the live list, so a caller that changes it changes this zone's entries.
     */
    public List<GNSWaterfallEntry> getEntries() {
        return entries;
    }

    public String getFetchError() {
        return fetchError;
    }

    public int getLimit() {
        return limit;
    }

    public int getRate() {
        return rate;
    }

    public int getRetry() {
        return retry;
    }

    public double getRewardAmount() {
        return rewardAmount;
    }

    public String getRewardType() {
        return rewardType;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getWinnerAsid() {
        return winnerAsid;
    }

    public String getWinnerNetworkName() {
        return winnerNetworkName;
    }

    public String getZoneId() {
        return zoneId;
    }

    public int getZoneType() {
        return zoneType;
    }

    public String getZoneTypeName() {
        return zoneTypeName;
    }

    public boolean isFetchSuccess() {
        return fetchSuccess;
    }

    public boolean isMediation() {
        return isMediation;
    }

    public boolean isPreload() {
        return preload;
    }

    /**
     * zoneType を解決する。
     * zoneType が 0/9/10 以外の場合、zoneTypeName または entry の adapterClassName から推定する。
     */
    public int resolveZoneType() {
        // Checks run in order: a known numeric code first, then the name, then the first entry's
        // adapter class, and RewardVideo is the fallback. The int field defaults to 0, which is
        // Banner, so a zone whose type was never set resolves to Banner here.
        if (zoneType == ZONE_TYPE_BANNER || zoneType == ZONE_TYPE_REWARD_VIDEO
                || zoneType == ZONE_TYPE_FULLSCREEN_INTERSTITIAL) return zoneType;

        // zoneTypeName から推定
        if ("Banner".equals(zoneTypeName)) return ZONE_TYPE_BANNER;
        if ("FullscreenInterstitial".equals(zoneTypeName))
            return ZONE_TYPE_FULLSCREEN_INTERSTITIAL;
        if ("RewardVideo".equals(zoneTypeName)) return ZONE_TYPE_REWARD_VIDEO;

        // adapterClassName の suffix から推定
        // 例: 'AdMobBannerAd', 'AdMobRewardVideoAd', 'AdMobFullscreenInterstitialAd'
        if (entries != null && !entries.isEmpty()) {
            // Inspects only the first entry. A class containing "BannerAd" gives 0 and one
            // containing "FullscreenInterstitial" gives 10; reward adapter names reach the default
            // and give 9.
            String adapterClass = entries.get(0).getAdapterClassName();
            if (adapterClass != null) {
                if (adapterClass.contains("BannerAd")) return ZONE_TYPE_BANNER;
                if (adapterClass.contains("FullscreenInterstitial"))
                    return ZONE_TYPE_FULLSCREEN_INTERSTITIAL;
            }
        }

        // デフォルト: RewardVideo
        return ZONE_TYPE_REWARD_VIDEO;
    }

    public void setDirectAdResponse(String directAdResponse) {
        this.directAdResponse = directAdResponse;
    }

    public void setFetchError(String fetchError) {
        this.fetchError = fetchError;
    }

    public void setFetchSuccess(boolean fetchSuccess) {
        this.fetchSuccess = fetchSuccess;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setMediation(boolean mediation) {
        isMediation = mediation;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public void setRewardAmount(double rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    public void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setWinnerAsid(String winnerAsid) {
        this.winnerAsid = winnerAsid;
    }

    public void setWinnerNetworkName(String winnerNetworkName) {
        this.winnerNetworkName = winnerNetworkName;
    }

    public void setZoneType(int zoneType) {
        this.zoneType = zoneType;
        // An unknown code is stored as a name like "Unknown(5)", which resolveZoneType never
        // matches, so the type is then inferred from the entries.
        if (zoneType == ZONE_TYPE_BANNER) this.zoneTypeName = "Banner";
        else if (zoneType == ZONE_TYPE_REWARD_VIDEO) this.zoneTypeName = "RewardVideo";
        else if (zoneType == ZONE_TYPE_FULLSCREEN_INTERSTITIAL)
            this.zoneTypeName = "FullscreenInterstitial";
        else this.zoneTypeName = "Unknown(" + zoneType + ")";
    }
}
