/*
 * Holds one network slot of a zone's waterfall. The fixed settings are given once to the
 * constructor, and the test state changes during a run. A new entry starts as NOT_TESTED with an
 * empty message, zero timing, and not custom. Callers move it along with setStatus and time a load
 * by calling markLoadStart and then markLoadEnd. isTerminal tells them when the status is a final
 * result. The report generator reads status, message, duration and the custom flag to build its
 * lines.
 */
package jp.co.privonia.gnadsdk.inspector;

/**
 * ウォーターフォールリストの各エントリ。
 * ゾーン設定から読み取った静的情報 + テスト結果の動的状態を保持する。
 */
public class GNSWaterfallEntry {

    /**
     * Covers both states in progress (CHECKING, LOADING) and outcomes; isTerminal and the report's
     * summary group the outcomes.
     */
    public static enum TestStatus {
        NOT_TESTED,       // まだテストしていない
        CHECKING,         // adapter/SDK チェック中
        ADAPTER_MISSING,  // adapter クラス未搭載
        SDK_MISSING,      // SDK クラス未搭載
        LOADING,          // adapter 経由で広告リクエスト中
        LOADED,           // ロード成功
        NO_FILL,          // 広告なし（正常応答だが配信なし）
        TIMEOUT,          // タイムアウト
        ERROR;            // エラー

        /**
         * Every constant has its own case, so "Unknown" is returned for none of the nine values
         * defined here.
         */
        public String getLabel() {
            switch (this) {
                case NOT_TESTED:
                    return "Not Tested";
                case CHECKING:
                    return "Checking...";
                case ADAPTER_MISSING:
                    return "Adapter Missing";
                case SDK_MISSING:
                    return "SDK Missing";
                case LOADING:
                    return "Loading...";
                case LOADED:
                    return "Loaded";
                case NO_FILL:
                    return "No Fill";
                case TIMEOUT:
                    return "Timeout";
                case ERROR:
                    return "Error";
                default:
                    return "Unknown";
            }
        }
    }

    // ── 静的情報（ゾーン設定から読み取る） ──
    private int position;
    private String asid;
    private String adapterClassName;
    private String networkName;
    private String thirdPartySdkClass;
    private String parameterJson;

    // ── 動的情報（テスト中に変化する） ──
    private TestStatus status;
    private String statusMessage;
    private long loadDurationMs;
    /**
     * Zero means no load start has been recorded; markLoadEnd relies on this to skip computing a
     * duration.
     */
    private long loadStartTimeMs;

    // ── カスタムアダプター ──
    private boolean isCustom;

    public GNSWaterfallEntry(int position, String asid, String adapterClassName,
                             String networkName, String thirdPartySdkClass, String parameterJson) {
        this.position = position;
        this.asid = asid;
        this.adapterClassName = adapterClassName;
        this.networkName = networkName;
        this.thirdPartySdkClass = thirdPartySdkClass;
        this.parameterJson = parameterJson;
        this.status = TestStatus.NOT_TESTED;
        // Starts empty rather than null, so the report's non-empty check skips entries that were
        // never given a message.
        this.statusMessage = "";
        this.loadDurationMs = 0;
        this.loadStartTimeMs = 0;
        this.isCustom = false;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public String getAsid() {
        return asid;
    }

    public long getLoadDurationMs() {
        return loadDurationMs;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getParameterJson() {
        return parameterJson;
    }

    public int getPosition() {
        return position;
    }

    public TestStatus getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getThirdPartySdkClass() {
        return thirdPartySdkClass;
    }

    public boolean isCustom() {
        return isCustom;
    }

    /**
     * テスト終了状態（ロード確認を待つ必要のない状態）かどうか。
     */
    public boolean isTerminal() {
        // Six outcomes count as final; NOT_TESTED, CHECKING and LOADING do not.
        return status == TestStatus.LOADED
            || status == TestStatus.NO_FILL
            || status == TestStatus.TIMEOUT
            || status == TestStatus.ERROR
            || status == TestStatus.ADAPTER_MISSING
            || status == TestStatus.SDK_MISSING;
    }

    /**
     * Computes a duration only after markLoadStart has been called; otherwise the duration stays
     * as it was. Uses wall-clock time: a start of 1000 and an end of 2500 give 1500 ms. Calling it
     * again measures from the same start.
     */
    public void markLoadEnd() {
        if (loadStartTimeMs > 0) {
            loadDurationMs = System.currentTimeMillis() - loadStartTimeMs;
        }
    }

    /**
     * Overwrites any earlier start time without clearing the stored duration, which stays until
     * markLoadEnd or setLoadDurationMs replaces it.
     */
    public void markLoadStart() {
        loadStartTimeMs = System.currentTimeMillis();
    }

    public void setCustom(boolean isCustom) {
        this.isCustom = isCustom;
    }

    /**
     * Sets the duration directly, without using the recorded start time.
     */
    public void setLoadDurationMs(long loadDurationMs) {
        this.loadDurationMs = loadDurationMs;
    }

    public void setStatus(TestStatus status) {
        this.status = status;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
