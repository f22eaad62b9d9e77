/*
 * Builds a plain-text diagnostic report as one string from a list of per-zone waterfall results.
 * The header comes first, then the current settings read from the GNSEnv singleton, device fields
 * from android.os.Build, and fixed version lines. Each zone then gets its own block. A zone whose
 * fetch failed prints only its error. For the other zones, the includeCustom filter is applied the
 * same way in three passes over the entries: counting the visible adapters, tallying the summary,
 * and writing one line per entry.
 */
package jp.co.privonia.gnadsdk.inspector;

import android.content.Context;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;

/**
 * テスト結果の plain text レポートを生成する。
 */
public class GNSDiagnosticReport {

    /**
     * 全ゾーンのテスト結果レポートを生成する（カスタムアダプターを含む）。
     */
    public static String generate(Context context, List<GNSZoneWaterfallInfo> zones) {
        // Passes includeCustom as true, so custom adapters are counted in the totals and listed.
        return generate(context, zones, true);
    }

    /**
     * 全ゾーンのテスト結果レポートを生成する。
     *
     * @param context       Context
     * @param zones         全ゾーンのウォーターフォール結果リスト
     * @param includeCustom true=カスタムアダプターを集計/表示に含める, false=除外
     * @return plain text レポート文字列
     */
    public static String generate(Context context, List<GNSZoneWaterfallInfo> zones, boolean includeCustom) {
        StringBuilder sb = new StringBuilder();

        // ヘッダー
        sb.append("=== GN Ad Inspector Diagnostic Report ===\n");
        // Locale.US keeps the digits ASCII whatever the device locale is; the time is formatted in
        // the device's default time zone.
        sb.append("Generated: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append("\n\n");

        // SDK Information
        sb.append("--- SDK Information ---\n");
        sb.append("  SDK Version: 8.9.0\n");
        // The GNSEnv singleton is read when the report is generated, so the report shows the
        // settings in effect at that moment.
        sb.append("  Test Mode: ").append(GNSEnv.getInstance().getTestMode() ? "ON" : "OFF").append("\n");
        String connType = GNSEnv.getInstance().getConnectionType();
        // A null connection type is printed as "Auto".
        sb.append("  Connection Type: ").append(connType != null ? connType : "Auto").append("\n\n");

        // Device Information
        sb.append("--- Device Information ---\n");
        sb.append("  Model: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        sb.append("  Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("  Locale: ").append(Locale.getDefault().toString()).append("\n");
        // Prints only the device's first (preferred) ABI; an empty ABI array prints "unknown".
        sb.append("  ABI: ").append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown").append("\n\n");

        // Version Compatibility
        sb.append("--- Version Compatibility ---\n");
        sb.append("  SDK Version: 8.9.0\n");
        sb.append("  Min Reward Adapter: >=6.6.2\n");
        sb.append("  Min FSI Adapter: >=4.5.2\n\n");

        // Per-Zone Waterfall Results
        if (zones != null && !zones.isEmpty()) {
            sb.append("--- Zone Waterfall Results ---\n");
            sb.append("  Zones inspected: ").append(zones.size()).append("\n\n");

            for (GNSZoneWaterfallInfo zone : zones) {
                sb.append("  [Zone ").append(zone.getZoneId()).append("] (").append(zone.getZoneTypeName()).append(")\n");

                // A failed fetch prints only the error and skips the zone's settings, summary and
                // entries; the continue keeps the later passes from running on it.
                if (!zone.isFetchSuccess()) {
                    sb.append("    FETCH FAILED: ").append(zone.getFetchError()).append("\n\n");
                    continue;
                }

                // ゾーン設定 — フィルタ時は表示中のアダプター数を使用
                int visibleCount = 0;
                // Uses the same filter as the two loops below, so the numbers agree: 5 entries
                // with 2 custom and includeCustom false print "adapters: 3".
                for (GNSWaterfallEntry e : zone.getEntries()) {
                    if (includeCustom || !e.isCustom()) visibleCount++;
                }
                sb.append("    timeout: ").append(zone.getTimeout()).append("s");
                sb.append("  preload: ").append(zone.isPreload());
                sb.append("  adapters: ").append(visibleCount);
                sb.append("\n");

                // rewardType starts as "" in GNSZoneWaterfallInfo, so a zone with no reward set
                // prints no reward line.
                if (!zone.getRewardType().isEmpty()) {
                    sb.append("    reward: ").append(zone.getRewardAmount()).append(" ").append(zone.getRewardType()).append("\n");
                }

                // サマリー行 — フィルタ時は表示中のアダプターのみ集計
                int loaded = 0, noFill = 0, timeout = 0, error = 0;
                // ERROR, ADAPTER_MISSING and SDK_MISSING all count as "error". NOT_TESTED,
                // CHECKING and LOADING match no case, so the four counts can add up to less than
                // the adapter count: 4 visible entries with one LOADING sum to 3.
                for (GNSWaterfallEntry e : zone.getEntries()) {
                    if (!includeCustom && e.isCustom()) continue;
                    switch (e.getStatus()) {
                        case LOADED:
                            loaded++;
                            break;
                        case NO_FILL:
                            noFill++;
                            break;
                        case TIMEOUT:
                            timeout++;
                            break;
                        case ERROR:
                        case ADAPTER_MISSING:
                        case SDK_MISSING:
                            error++;
                            break;
                    }
                }
                sb.append("    summary: ").append(loaded).append(" loaded  ").append(noFill).append(" no-fill  ").append(timeout).append(" timeout  ").append(error).append(" error\n");

                // 各ネットワーク結果
                for (GNSWaterfallEntry entry : zone.getEntries()) {
                    if (!includeCustom && entry.isCustom()) continue;

                    sb.append("    #").append(entry.getPosition()).append(" ");
                    sb.append(statusMark(entry.getStatus()));
                    sb.append(" ").append(entry.getNetworkName());

                    // WIN marker
                    String winnerAsid = zone.getWinnerAsid();
                    // The winner is matched by asid on every entry, so a null winner marks none
                    // and each entry that shares the winning asid gets WIN.
                    if (winnerAsid != null && winnerAsid.equals(entry.getAsid())) {
                        sb.append(" WIN");
                    }

                    sb.append(" (asid: ").append(entry.getAsid()).append(")");

                    // 所要時間（LOADED時のみ）
                    if (entry.getStatus() == GNSWaterfallEntry.TestStatus.LOADED && entry.getLoadDurationMs() > 0) {
                        sb.append(String.format(Locale.US, " %.1fs", entry.getLoadDurationMs() / 1000.0));
                    }

                    sb.append("\n");

                    // エラー詳細（NOT_TESTED・LOADED 除外）
                    if (entry.getStatusMessage() != null && !entry.getStatusMessage().isEmpty()
                            && entry.getStatus() != GNSWaterfallEntry.TestStatus.LOADED
                            && entry.getStatus() != GNSWaterfallEntry.TestStatus.NOT_TESTED) {
                        sb.append("         ").append(entry.getStatusMessage()).append("\n");
                    }
                }
                sb.append("\n");
            }
        }

        sb.append("=== End of Report ===\n");
        return sb.toString();
    }

    /**
     * Maps each status to a four-character tag; NOT_TESTED, CHECKING and LOADING have no case of
     * their own and share "[--]".
     */
    private static String statusMark(GNSWaterfallEntry.TestStatus status) {
        switch (status) {
            case LOADED:
                return "[OK]";
            case NO_FILL:
                return "[NF]";
            case TIMEOUT:
                return "[TO]";
            case ERROR:
                return "[ER]";
            case ADAPTER_MISSING:
                return "[AM]";
            case SDK_MISSING:
                return "[SM]";
            default:
                return "[--]";
        }
    }
}
