/*
 * Builds a scrollable inspector screen for one ad zone's waterfall, showing a zone header and one
 * card per adapter entry, then a section of user-added custom network cards, then a status summary
 * at the bottom. setWaterfallInfo rebuilds the built-in cards and then calls refreshCustomEntries
 * and buildSummary, and refreshCustomEntries can also be called on its own. Cards carry String
 * tags: the adapter class name on built-in cards, and the entry ID on custom cards, with "status_"
 * and "detail_" tags inside them. These tags let updateCustomEntryStatus and
 * applySingleSourceHighlight find and restyle cards in place without a rebuild. Custom card
 * buttons report to an optional OnCustomNetworkActionListener, and the stored waterfallInfo is
 * shared state read by the custom section and by the highlight logic.
 */
package jp.co.privonia.gnadsdk.inspector.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import jp.co.privonia.gnadsdk.inspector.GNSAdInspector;
import jp.co.privonia.gnadsdk.inspector.GNSCustomNetworkEntry;
import jp.co.privonia.gnadsdk.inspector.GNSCustomNetworkRegistry;
import jp.co.privonia.gnadsdk.inspector.GNSWaterfallEntry;
import jp.co.privonia.gnadsdk.inspector.GNSZoneWaterfallInfo;
import jp.co.privonia.gnadsdk.internal.mediation.GNSInspectorBridge;

/**
 * ウォーターフォール結果を表示するView。
 */
public class GNSWaterfallView extends ScrollView {

    // --- ステータスカラー ---
    private static final String COLOR_GREEN = "#4CAF50";
    /**
     * getStatusColor and getStatusDetailColor map statuses to these hex strings, and each string
     * is parsed with Color.parseColor at the point of use.
     */
    private static final String COLOR_BLUE = "#1A73E8";
    private static final String COLOR_ORANGE = "#FF9800";
    private static final String COLOR_RED = "#F44336";
    private static final String COLOR_GRAY = "#757575";
    private static final String COLOR_PURPLE = "#7B1FA2";
    /**
     * Light purple tint used as the fill of every custom card, so custom entries stand apart from
     * the white built-in cards.
     */
    private static final String COLOR_PURPLE_BG = "#F3E5F5";

    /**
     * The ScrollView's only child; the order of its children (entries, custom section, summary)
     * sets the on-screen order.
     */
    private LinearLayout containerLayout;
    private LinearLayout summaryLayout;
    /**
     * Holds either the zone header or the error card, followed by the built-in entry cards; it is
     * cleared on every setWaterfallInfo call. The header and error card get no tag, so the
     * tag-based loops skip them.
     */
    private LinearLayout entriesLayout;      // アダプタエントリ用コンテナ
    /**
     * Holds the section header, the custom cards and the add button. Only the custom cards carry a
     * String tag, so lookups by entry ID can match nothing else.
     */
    private LinearLayout customEntriesLayout; // カスタム広告ネットワーク用コンテナ

    /**
     * Stays null until the first setWaterfallInfo call; refreshCustomEntries and
     * applySingleSourceHighlight both handle the null case.
     */
    private GNSZoneWaterfallInfo waterfallInfo;
    /**
     * May be null. Every click handler reads this field at click time and ignores the tap when it
     * is null.
     */
    private OnCustomNetworkActionListener customActionListener;

    /**
     * カスタムアイテムのアクションリスナー。
     */
    public interface OnCustomNetworkActionListener {
        /**
         * Fired by the "+ Add Custom Ad Network" button.
         */
        void onAddCustomNetwork();
        /**
         * Fired both by the Edit button and by a tap anywhere else on a custom card.
         */
        void onEditCustomEntry(GNSCustomNetworkEntry entry);
        void onDeleteCustomEntry(GNSCustomNetworkEntry entry);
        /**
         * Receives the custom entry together with the synthetic waterfall entry built for it,
         * including its position after the built-in entries.
         */
        void onTestCustomEntry(GNSCustomNetworkEntry entry, GNSWaterfallEntry waterfallEntry);
    }

    /**
     * Only builds the empty skeleton. Nothing is shown until setWaterfallInfo or
     * refreshCustomEntries runs.
     */
    public GNSWaterfallView(Context context) {
        super(context);
        setupView();
    }

    /**
     * カスタムアクションリスナーを設定する。
     */
    public void setOnCustomNetworkActionListener(OnCustomNetworkActionListener listener) {
        // Can be called before or after the cards exist, because the handlers look the listener up
        // through the field when clicked.
        this.customActionListener = listener;
    }

    /**
     * The order of addView calls fixes the vertical order: built-in entries first, then custom
     * entries, then the summary.
     */
    private void setupView() {
        setBackgroundColor(Color.parseColor("#F5F5F5"));

        containerLayout = new LinearLayout(getContext());
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.setPadding(dp(12), dp(12), dp(12), dp(12));
        // A ScrollView takes a single child, so every section lives inside this vertical
        // container.
        addView(containerLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // エントリコンテナ
        entriesLayout = new LinearLayout(getContext());
        entriesLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.addView(entriesLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // カスタムエントリコンテナ
        customEntriesLayout = new LinearLayout(getContext());
        customEntriesLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams customParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        customParams.topMargin = dp(8);
        containerLayout.addView(customEntriesLayout, customParams);

        // サマリーレイアウト（最下部）
        summaryLayout = new LinearLayout(getContext());
        summaryLayout.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        summaryLayout.setBackground(bg);
        summaryLayout.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Stays hidden until buildSummary runs for a successful fetch.
        summaryLayout.setVisibility(GONE);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        summaryParams.topMargin = dp(8);
        containerLayout.addView(summaryLayout, summaryParams);
    }

    /**
     * ウォーターフォール情報を設定して表示を更新する。
     */
    public void setWaterfallInfo(GNSZoneWaterfallInfo info) {
        // info must be non-null because it is dereferenced at once. It is stored first because
        // refreshCustomEntries and buildSummary read the field rather than the parameter.
        this.waterfallInfo = info;
        // Only the built-in container is cleared here; the custom section and the summary are
        // cleared by their own builders.
        entriesLayout.removeAllViews();

        if (!info.isFetchSuccess()) {
            // The error card takes the place of the zone header and the entry cards. buildSummary
            // is not reached on this path, so an earlier summary is cleared and hidden here.
            addErrorCard(info.getFetchError());
            summaryLayout.removeAllViews();
            summaryLayout.setVisibility(GONE);
            // エラー時でもカスタムエントリは表示
            refreshCustomEntries();
            return;
        }

        addZoneHeader(info);

        List<GNSWaterfallEntry> entries = info.getEntries();
        for (GNSWaterfallEntry entry : entries) {
            // An entry wins only when its asid is non-null and equals the winner asid, so a null
            // winner asid makes no card the winner.
            boolean isWinner = entry.getAsid() != null && entry.getAsid().equals(info.getWinnerAsid());
            View card = createEntryCard(entry, isWinner);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.bottomMargin = dp(6);
            entriesLayout.addView(card, p);
        }

        refreshCustomEntries();
        buildSummary();
    }

    private void addZoneHeader(GNSZoneWaterfallInfo info) {
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        header.setBackground(bg);
        header.setPadding(dp(16), dp(12), dp(16), dp(12));

        TextView title = new TextView(getContext());
        title.setText("Zone " + info.getZoneId() + "  (" + info.getZoneTypeName() + ")");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.parseColor("#212121"));
        header.addView(title);

        StringBuilder subtitle = new StringBuilder();
        // This count is the number of built-in entries only; custom cards are not included.
        int adapterCount = info.getEntries().size();
        subtitle.append(adapterCount).append(" adapters");
        // The reward part appears only when a reward type is present. For example, 5 entries with
        // amount 10 and type "coins" give "5 adapters  |  Reward: 10 coins".
        if (!info.getRewardType().isEmpty()) {
            subtitle.append("  |  Reward: ")
                    .append(info.getRewardAmount())
                    .append(" ")
                    .append(info.getRewardType());
        }

        TextView subtitleView = new TextView(getContext());
        subtitleView.setText(subtitle.toString());
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subtitleView.setTextColor(Color.parseColor(COLOR_GRAY));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(4);
        header.addView(subtitleView, sp);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(8);
        entriesLayout.addView(header, p);
    }

    private View createEntryCard(GNSWaterfallEntry entry, boolean isWinner) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.HORIZONTAL);
        // applySingleSourceHighlight compares this tag with the target adapter class name, so
        // every card that shares an adapter class is highlighted together.
        card.setTag(entry.getAdapterClassName()); // アダプタクラス名をタグとして設定（isSingleSourceTest時のハイライト用）

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        if (isWinner) {
            // The green border is the winner's only card-level mark; the name row also gets a WIN
            // badge below.
            bg.setStroke(dp(2), Color.parseColor(COLOR_GREEN));
        }
        card.setBackground(bg);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));

        // position を表示
        TextView pos = new TextView(getContext());
        pos.setText("#" + entry.getPosition());
        pos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        pos.setTextColor(Color.parseColor(COLOR_GRAY));
        pos.setTypeface(null, Typeface.BOLD);
        pos.setMinWidth(dp(32));
        card.addView(pos, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // ステータスドット
        View dot = new View(getContext());
        // The dot and the status badge use the same getStatusColor value, so they always match.
        dot.setBackgroundColor(Color.parseColor(getStatusColor(entry.getStatus())));
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(10), dp(10));
        dotParams.gravity = Gravity.CENTER_VERTICAL;
        dotParams.rightMargin = dp(8);
        card.addView(dot, dotParams);

        // ネットワーク情報コンテナ
        LinearLayout infoLayout = new LinearLayout(getContext());
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets this column take all the width left after the position
        // label and the dot.
        card.addView(infoLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // ネットワーク名 + ステータスラベル
        LinearLayout nameRow = new LinearLayout(getContext());
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView name = new TextView(getContext());
        name.setText(entry.getNetworkName());
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        name.setTypeface(null, Typeface.BOLD);
        name.setTextColor(Color.parseColor("#212121"));
        nameRow.addView(name);

        if (isWinner) {
            TextView winBadge = new TextView(getContext());
            winBadge.setText("WIN");
            winBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            winBadge.setTypeface(null, Typeface.BOLD);
            winBadge.setTextColor(Color.WHITE);
            winBadge.setPadding(dp(5), dp(1), dp(5), dp(1));
            GradientDrawable winBg = new GradientDrawable();
            winBg.setShape(GradientDrawable.RECTANGLE);
            winBg.setCornerRadius(dp(3));
            winBg.setColor(Color.parseColor(COLOR_GREEN));
            winBadge.setBackground(winBg);
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            wp.leftMargin = dp(6);
            wp.gravity = Gravity.CENTER_VERTICAL;
            nameRow.addView(winBadge, wp);
        }

        View spacer = new View(getContext());
        // The weighted spacer pushes the status badge to the right edge of the name row.
        nameRow.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1f));

        TextView statusBadge = new TextView(getContext());
        statusBadge.setText(entry.getStatus().getLabel());
        statusBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusBadge.setTypeface(null, Typeface.BOLD);
        statusBadge.setTextColor(Color.parseColor(getStatusColor(entry.getStatus())));
        nameRow.addView(statusBadge);

        infoLayout.addView(nameRow);

        // ASID
        TextView asid = new TextView(getContext());
        // String concatenation prints "asid: null" when the entry has no asid.
        asid.setText("asid: " + entry.getAsid());
        asid.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        asid.setTextColor(Color.parseColor(COLOR_GRAY));
        infoLayout.addView(asid);

        // ステータス詳細
        if (entry.isTerminal()) {
            StringBuilder details = new StringBuilder();
            if (entry.getStatus() == GNSWaterfallEntry.TestStatus.ADAPTER_MISSING) {
                details.append("Adapter class not found in project");
            } else if (entry.getStatus() == GNSWaterfallEntry.TestStatus.SDK_MISSING) {
                details.append("Adapter: OK  |  SDK: NOT FOUND");
                if (!entry.getThirdPartySdkClass().isEmpty()) {
                    details.append("\n").append(entry.getThirdPartySdkClass());
                }
            } else {
                // Any other terminal status reports both the adapter and the SDK as found.
                details.append("Adapter: OK  |  SDK: OK");
            }
            // The entry's own message, if any, goes on a new line under the adapter and SDK line.
            if (!entry.getStatusMessage().isEmpty()) {
                details.append("\n").append(entry.getStatusMessage());
            }

            TextView detail = new TextView(getContext());
            detail.setText(details.toString());
            detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            detail.setTextColor(Color.parseColor(getStatusDetailColor(entry.getStatus())));
            infoLayout.addView(detail);
        }

        return card;
    }

    // =========================================================================
    // カスタム広告ネットワーク
    // =========================================================================

    /**
     * カスタムエントリの表示を更新する。
     */
    public void refreshCustomEntries() {
        // The whole section is rebuilt from the manager's current list on each call, so edits and
        // deletes appear after a refresh.
        customEntriesLayout.removeAllViews();

        // When the feature is off, the section stays empty, with no header and no add button.
        if (!GNSAdInspector.isCustomAdNetworkEnabled()) {
            return;
        }

        // カスタムセクションヘッダー
        addCustomSectionHeader();

        // ビルトインエントリの後にカスタムエントリを表示
        List<GNSCustomNetworkEntry> customEntries = GNSAdInspector.getCustomManager().getEntries();
        if (!customEntries.isEmpty()) {
            // Zone type 0 takes the isBanner path. Both values fall back safely when no waterfall
            // info has been set yet.
            boolean isBanner = waterfallInfo != null && waterfallInfo.getZoneType() == 0;
            int builtInCount = waterfallInfo != null ? waterfallInfo.getEntries().size() : 0;
            for (int i = 0; i < customEntries.size(); i++) {
                GNSCustomNetworkEntry ce = customEntries.get(i);
                // position はビルトインエントリの後から連番（ウォーターフォール位置の目安）
                int syntheticPosition = builtInCount + i + 1;
                // This synthetic entry gives the card its initial status and is handed to the Test
                // listener as it is.
                GNSWaterfallEntry wfEntry = ce.toWaterfallEntry(syntheticPosition);
                // winner判定（zoneType別に使い分け）
                boolean isWinner;
                if (isBanner) {
                    // Bannerゾーンの場合: 単体テスト結果のisWinnerを参照
                    GNSInspectorBridge.BannerCustomResult customResult = GNSInspectorBridge.getBannerCustomResult(ce.getId());
                    // Banner zones take the winner flag from a stored single-test result for this
                    // entry ID, and a missing result means not the winner.
                    isWinner = (customResult != null) && customResult.isWinner;
                } else {
                    // それ以外の場合: winnerAsid比較
                    isWinner = waterfallInfo != null && waterfallInfo.getWinnerAsid() != null
                            && ce.getId().equals(waterfallInfo.getWinnerAsid());
                }
                View card = createCustomEntryCard(ce, wfEntry, isWinner);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                p.bottomMargin = dp(6);
                customEntriesLayout.addView(card, p);
            }
        }

        // 「+ Custom Ad Network を追加」ボタン
        addCustomButton();
    }

    private void addCustomSectionHeader() {
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(10), dp(12), dp(6));

        TextView title = new TextView(getContext());
        title.setText("Custom Ad Networks");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.parseColor(COLOR_PURPLE));
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // The badge shows the manager's entry count and is left out when the count is 0.
        int count = GNSAdInspector.getCustomManager().size();
        if (count > 0) {
            TextView countBadge = new TextView(getContext());
            countBadge.setText(String.valueOf(count));
            countBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            countBadge.setTextColor(Color.WHITE);
            countBadge.setTypeface(null, Typeface.BOLD);
            countBadge.setGravity(Gravity.CENTER);
            countBadge.setPadding(dp(6), dp(2), dp(6), dp(2));
            GradientDrawable countBg = new GradientDrawable();
            countBg.setShape(GradientDrawable.RECTANGLE);
            countBg.setCornerRadius(dp(10));
            countBg.setColor(Color.parseColor(COLOR_PURPLE));
            countBadge.setBackground(countBg);
            header.addView(countBadge);
        }

        customEntriesLayout.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private View createCustomEntryCard(final GNSCustomNetworkEntry entry, final GNSWaterfallEntry wfEntry, boolean isWinner) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        // updateCustomEntryStatus and applySingleSourceHighlight match this plain entry-ID tag on
        // the top-level card.
        card.setTag(entry.getId()); // IDで参照するためタグ設定

        // 外側コンテナ: 左にアクセントバー + 右にコンテンツ
        LinearLayout outer = new LinearLayout(getContext());
        outer.setOrientation(LinearLayout.HORIZONTAL);
        outer.setTag("card_inner_" + entry.getId());
        outer.setPadding(0, 0, 0, 0);
        GradientDrawable outerBg = new GradientDrawable();
        outerBg.setColor(Color.parseColor(COLOR_PURPLE_BG));
        outerBg.setCornerRadius(dp(8));
        if (isWinner) {
            outerBg.setStroke(dp(2), Color.parseColor(COLOR_GREEN));
        } else {
            // A 1-pixel lilac border (raw pixels, not dp) is used when the card is not the winner.
            outerBg.setStroke(1, Color.parseColor("#E1BEE7"));
        }
        outer.setBackground(outerBg);
        // Clipping to the rounded background keeps the square accent bar inside the card's
        // corners.
        outer.setClipToOutline(true);

        // 左アクセントバー
        View accentBar = new View(getContext());
        // The accent bar turns green for the winner and stays purple otherwise.
        accentBar.setBackgroundColor(Color.parseColor(isWinner ? COLOR_GREEN : COLOR_PURPLE));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(dp(4), LinearLayout.LayoutParams.MATCH_PARENT);
        outer.addView(accentBar, barParams);

        // コンテンツコンテナ
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        contentParams.leftMargin = dp(12);
        contentParams.topMargin = dp(12);
        contentParams.rightMargin = dp(12);
        contentParams.bottomMargin = dp(12);
        outer.addView(content, contentParams);

        // 名前 + CUSTOMバッジ
        LinearLayout nameRow = new LinearLayout(getContext());
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView name = new TextView(getContext());
        name.setText(entry.getNetworkDisplayName());
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        name.setTypeface(null, Typeface.BOLD);
        name.setTextColor(Color.parseColor("#212121"));
        nameRow.addView(name);

        TextView customBadge = new TextView(getContext());
        customBadge.setText("CUSTOM");
        customBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        customBadge.setTextColor(Color.WHITE);
        customBadge.setTypeface(null, Typeface.BOLD);
        customBadge.setPadding(dp(4), dp(1), dp(4), dp(1));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setShape(GradientDrawable.RECTANGLE);
        badgeBg.setCornerRadius(dp(3));
        badgeBg.setColor(Color.parseColor(COLOR_PURPLE));
        customBadge.setBackground(badgeBg);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        badgeParams.leftMargin = dp(6);
        nameRow.addView(customBadge, badgeParams);

        // WINバッジ（winner時のみ）
        if (isWinner) {
            TextView winBadge = new TextView(getContext());
            winBadge.setText("WIN");
            winBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            winBadge.setTypeface(null, Typeface.BOLD);
            winBadge.setTextColor(Color.WHITE);
            winBadge.setPadding(dp(5), dp(1), dp(5), dp(1));
            GradientDrawable winBg = new GradientDrawable();
            winBg.setShape(GradientDrawable.RECTANGLE);
            winBg.setCornerRadius(dp(3));
            winBg.setColor(Color.parseColor(COLOR_GREEN));
            winBadge.setBackground(winBg);
            LinearLayout.LayoutParams winParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            winParams.leftMargin = dp(4);
            winParams.gravity = Gravity.CENTER_VERTICAL;
            nameRow.addView(winBadge, winParams);
        }

        // ステータスバッジ
        TextView statusBadge = new TextView(getContext());
        // The "status_" tag lets updateCustomEntryStatus find this badge through findViewWithTag.
        statusBadge.setTag("status_" + entry.getId());
        statusBadge.setText(wfEntry.getStatus().getLabel());
        statusBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusBadge.setTypeface(null, Typeface.BOLD);
        statusBadge.setTextColor(Color.parseColor(getStatusColor(wfEntry.getStatus())));

        // 名前行（左寄せ） + ステータスバッジ（右寄せ）
        LinearLayout headerRow = new LinearLayout(getContext());
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        // Giving the name row weight 1 pushes the status badge to the right edge.
        headerRow.addView(nameRow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        headerRow.addView(statusBadge);

        content.addView(headerRow);

        // external_link_id + external_link_media_id 表示
        TextView idsLabel = new TextView(getContext());
        GNSCustomNetworkRegistry.NetworkParamInfo paramInfo =
                GNSCustomNetworkRegistry.findByAdapterClass(entry.getAdapterClassName());
        // When the registry has no info for this adapter class, the generic labels "ID" and
        // "Media" are used instead.
        String linkIdLabel = (paramInfo != null) ? paramInfo.externalLinkIdLabel : "ID";
        String mediaIdLabel = (paramInfo != null) ? paramInfo.externalLinkMediaIdLabel : "Media";
        StringBuilder idsText = new StringBuilder();
        idsText.append(linkIdLabel).append(": ").append(entry.getExternalLinkId());
        // The media ID part is added only when it is non-null and non-empty. The link ID is always
        // printed, and it shows as "null" when it is absent.
        if (entry.getExternalLinkMediaId() != null && !entry.getExternalLinkMediaId().isEmpty()) {
            idsText.append("  |  ").append(mediaIdLabel).append(": ").append(entry.getExternalLinkMediaId());
        }
        idsLabel.setText(idsText.toString());
        idsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        idsLabel.setTextColor(Color.parseColor(COLOR_GRAY));
        content.addView(idsLabel);

        // 詳細テキスト（ステータスに応じた詳細メッセージ）
        TextView detailText = new TextView(getContext());
        detailText.setTag("detail_" + entry.getId());
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        detailText.setTextColor(Color.parseColor(getStatusDetailColor(wfEntry.getStatus())));
        // Its colour is set now from the initial status, but it becomes visible only when
        // updateCustomEntryStatus supplies a non-empty message.
        detailText.setVisibility(View.GONE); // 初期表示は非表示、結果受信時に表示
        content.addView(detailText);

        // アクションボタン行
        LinearLayout actionRow = new LinearLayout(getContext());
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.START);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dp(8);

        // Test ボタン（アダプターテスト実行）
        TextView testBtn = createActionButton("Test", COLOR_BLUE);
        testBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customActionListener != null) {
                    // The handler holds the entry and wfEntry from the time the card was built. A
                    // later refreshCustomEntries creates new cards holding the new objects.
                    customActionListener.onTestCustomEntry(entry, wfEntry);
                }
            }
        });
        actionRow.addView(testBtn);

        // Edit ボタン
        TextView editBtn = createActionButton("Edit", COLOR_GRAY);
        editBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customActionListener != null) {
                    customActionListener.onEditCustomEntry(entry);
                }
            }
        });
        LinearLayout.LayoutParams editBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editBtnParams.leftMargin = dp(8);
        actionRow.addView(editBtn, editBtnParams);

        // Delete ボタン
        TextView deleteBtn = createActionButton("Delete", COLOR_RED);
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customActionListener != null) {
                    customActionListener.onDeleteCustomEntry(entry);
                }
            }
        });
        LinearLayout.LayoutParams deleteBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        deleteBtnParams.leftMargin = dp(8);
        actionRow.addView(deleteBtn, deleteBtnParams);

        content.addView(actionRow, actionParams);

        card.addView(outer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // カードタップで編集（ボタンのクリックが優先されるので干渉しない）
        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customActionListener != null) {
                    customActionListener.onEditCustomEntry(entry);
                }
            }
        });

        return card;
    }

    /**
     * Makes an outlined, rounded text button whose text and 1-pixel border share the given colour
     * on a white fill.
     */
    private TextView createActionButton(String text, String colorHex) {
        TextView btn = new TextView(getContext());
        btn.setText(text);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setTextColor(Color.parseColor(colorHex));
        btn.setPadding(dp(8), dp(4), dp(8), dp(4));
        btn.setClickable(true);
        btn.setFocusable(true);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setShape(GradientDrawable.RECTANGLE);
        btnBg.setCornerRadius(dp(4));
        btnBg.setStroke(1, Color.parseColor(colorHex));
        btnBg.setColor(Color.WHITE);
        btn.setBackground(btnBg);
        return btn;
    }

    /**
     * The add button is always the last child of the section, and it shows even when there are no
     * custom entries.
     */
    private void addCustomButton() {
        LinearLayout btnContainer = new LinearLayout(getContext());
        btnContainer.setOrientation(LinearLayout.HORIZONTAL);
        btnContainer.setGravity(Gravity.CENTER);
        btnContainer.setPadding(0, dp(8), 0, dp(8));

        TextView btn = new TextView(getContext());
        btn.setText("+ Add Custom Ad Network");
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setTextColor(Color.parseColor(COLOR_PURPLE));
        btn.setPadding(dp(20), dp(10), dp(20), dp(10));
        btn.setGravity(Gravity.CENTER);
        btn.setClickable(true);
        btn.setFocusable(true);

        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setShape(GradientDrawable.RECTANGLE);
        btnBg.setCornerRadius(dp(6));
        btnBg.setStroke(2, Color.parseColor(COLOR_PURPLE));
        btnBg.setColor(Color.WHITE);
        btn.setBackground(btnBg);

        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customActionListener != null) {
                    customActionListener.onAddCustomNetwork();
                }
            }
        });

        btnContainer.addView(btn);
        customEntriesLayout.addView(btnContainer,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * カスタムアイテムのステータスを更新する。
     * アダプターテスト結果に応じた詳細メッセージを表示する。
     */
    public void updateCustomEntryStatus(String entryId, GNSWaterfallEntry.TestStatus status, String detailMsg) {
        // Scans the section's direct children and stops at the first card whose tag equals
        // entryId. If no card matches, for example after a delete or with the feature off, nothing
        // changes.
        for (int i = 0; i < customEntriesLayout.getChildCount(); i++) {
            View child = customEntriesLayout.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof String && tag.equals(entryId)) {
                // ステータスバッジを更新
                TextView statusBadge = child.findViewWithTag("status_" + entryId);
                if (statusBadge != null) {
                    statusBadge.setText(status.getLabel());
                    statusBadge.setTextColor(Color.parseColor(getStatusColor(status)));
                }
                // 詳細テキストを更新
                TextView detailView = child.findViewWithTag("detail_" + entryId);
                if (detailView != null) {
                    detailView.setText(detailMsg);
                    // A null or empty message hides the detail line; any other message shows it.
                    detailView.setVisibility(detailMsg == null || detailMsg.isEmpty() ? View.GONE : View.VISIBLE);
                    // ステータスに応じた色を設定
                    detailView.setTextColor(Color.parseColor(getStatusDetailColor(status)));
                }
                break;
            }
        }
    }

    /**
     * ステータスに応じた詳細テキストの色を返す。
     */
    private String getStatusDetailColor(GNSWaterfallEntry.TestStatus status) {
        // status must be non-null because switching on a null enum throws NullPointerException.
        // Unlike getStatusColor, LOADING and CHECKING fall through to gray here.
        switch (status) {
            case LOADED:
                return COLOR_GREEN;
            case TIMEOUT:
            case NO_FILL:
                return COLOR_ORANGE;
            case ERROR:
            case ADAPTER_MISSING:
            case SDK_MISSING:
                return COLOR_RED;
            default:
                return COLOR_GRAY;
        }
    }

    private void buildSummary() {
        // On a failed fetch this returns without change, because setWaterfallInfo has already
        // cleared and hidden the summary on that path.
        if (waterfallInfo == null || !waterfallInfo.isFetchSuccess()) return;

        summaryLayout.removeAllViews();
        summaryLayout.setVisibility(VISIBLE);

        // ERROR and CHECKING are not counted, so entries with those statuses do not appear in the
        // summary line.
        int loaded = waterfallInfo.countByStatus(GNSWaterfallEntry.TestStatus.LOADED);
        int noFill = waterfallInfo.countByStatus(GNSWaterfallEntry.TestStatus.NO_FILL);
        int timeout = waterfallInfo.countByStatus(GNSWaterfallEntry.TestStatus.TIMEOUT);
        int adapterMissing = waterfallInfo.countByStatus(GNSWaterfallEntry.TestStatus.ADAPTER_MISSING);
        int sdkMissing = waterfallInfo.countByStatus(GNSWaterfallEntry.TestStatus.SDK_MISSING);
        int loading = waterfallInfo.countByStatus(GNSWaterfallEntry.TestStatus.LOADING);
        int notTested = waterfallInfo.countByStatus(GNSWaterfallEntry.TestStatus.NOT_TESTED);

        TextView summaryTitle = new TextView(getContext());
        summaryTitle.setText("Summary");
        summaryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        summaryTitle.setTypeface(null, Typeface.BOLD);
        summaryTitle.setTextColor(Color.parseColor("#212121"));
        summaryLayout.addView(summaryTitle);

        StringBuilder text = new StringBuilder();
        // Each nonzero count adds a segment with trailing spaces, which trim removes at the end.
        // For example, 2 loaded and 1 no-fill give "2 loaded  1 no-fill"; if every count is zero,
        // only the title shows above an empty line.
        if (loaded > 0) text.append(loaded).append(" loaded  ");
        if (noFill > 0) text.append(noFill).append(" no-fill  ");
        if (timeout > 0) text.append(timeout).append(" timeout  ");
        if (adapterMissing > 0) text.append(adapterMissing).append(" adapter-missing  ");
        if (sdkMissing > 0) text.append(sdkMissing).append(" sdk-missing  ");
        if (loading > 0) text.append(loading).append(" loading  ");
        // NOT_TESTED entries are reported under the word "queued".
        if (notTested > 0) text.append(notTested).append(" queued  ");

        TextView countText = new TextView(getContext());
        countText.setText(text.toString().trim());
        countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        countText.setTextColor(Color.parseColor(COLOR_GRAY));
        LinearLayout.LayoutParams ctp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ctp.topMargin = dp(4);
        summaryLayout.addView(countText, ctp);
    }

    /**
     * Shows the fetch error text under a red title, in place of the zone header and the entry
     * cards.
     */
    private void addErrorCard(String error) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        card.setBackground(bg);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));

        TextView title = new TextView(getContext());
        title.setText("No waterfall data");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.parseColor(COLOR_RED));
        card.addView(title);

        TextView desc = new TextView(getContext());
        desc.setText(error);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        desc.setTextColor(Color.parseColor(COLOR_GRAY));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(8);
        card.addView(desc, p);

        entriesLayout.addView(card);
    }

    /**
     * Colour for the status dot and badge. LOADING and CHECKING are blue here, and any status not
     * listed is gray.
     */
    private String getStatusColor(GNSWaterfallEntry.TestStatus status) {
        switch (status) {
            case LOADED: return COLOR_GREEN;
            case NO_FILL: case TIMEOUT: return COLOR_ORANGE;
            case ADAPTER_MISSING: case SDK_MISSING: case ERROR: return COLOR_RED;
            case LOADING: case CHECKING: return COLOR_BLUE;
            default: return COLOR_GRAY;
        }
    }

    /**
     * The int cast truncates the result; for example, at a density of 2.625, dp(10) is 26.25 and
     * becomes 26 pixels.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    /**
     * 全カードをalpha 1.0にリセットする。
     */
    private void resetAllAlpha() {
        // Resets every child of both containers, tagged or not, so no card stays dimmed after
        // single-source mode ends.
        for (int i = 0; i < entriesLayout.getChildCount(); i++) {
            entriesLayout.getChildAt(i).setAlpha(1.0f);
        }
        for (int i = 0; i < customEntriesLayout.getChildCount(); i++) {
            customEntriesLayout.getChildAt(i).setAlpha(1.0f);
        }
    }

    /**
     * singleSourceTest中の対象アダプタをハイライト表示する。
     * GNSInspectorBridgeのsingleSource状態を参照し、対象以外のカードを半透明にする。
     */
    public void applySingleSourceHighlight() {
        // 自身のゾーンがsingleSource対象かチェック
        String myZoneId = (waterfallInfo != null) ? waterfallInfo.getZoneId() : "";
        // Without waterfall info, an empty zone ID is checked. If the zone is not a single-source
        // target, every card goes back to full opacity.
        if (!GNSInspectorBridge.isSingleSourceTestEnabledForZone(myZoneId)) {
            resetAllAlpha();
            return;
        }

        String targetAdapter = GNSInspectorBridge.getSingleSourceAdapterClassName();
        boolean targetCustom = GNSInspectorBridge.isSingleSourceCustom();
        String targetEntryId = GNSInspectorBridge.getSingleSourceEntryId();

        // ビルドインアダプタカード
        for (int i = 0; i < entriesLayout.getChildCount(); i++) {
            View child = entriesLayout.getChildAt(i);
            Object tag = child.getTag();
            // Only tagged children are entry cards. The untagged header and error card keep
            // whatever alpha they had.
            if (tag instanceof String) {
                // When the target is a custom entry, every built-in card is dimmed to 0.3.
                boolean isTarget = !targetCustom && targetAdapter.equals(tag);
                child.setAlpha(isTarget ? 1.0f : 0.3f);
            }
        }

        // カスタムアイテムカード
        if (GNSAdInspector.isCustomAdNetworkEnabled()) {
            for (int i = 0; i < customEntriesLayout.getChildCount(); i++) {
                View child = customEntriesLayout.getChildAt(i);
                Object tag = child.getTag();
                if (tag instanceof String) {
                    // A custom card stays opaque only when the target is custom and its entry ID
                    // equals this card's tag.
                    boolean isTarget = targetCustom && targetEntryId != null
                            && targetEntryId.equals(tag);
                    child.setAlpha(isTarget ? 1.0f : 0.3f);
                }
            }
        }
    }
}
