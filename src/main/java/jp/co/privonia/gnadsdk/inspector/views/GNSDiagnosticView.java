/*
 * Shows a diagnostic report as small monospace text in a white rounded card, followed by a row
 * with Copy Report and Share buttons, all inside a vertically scrolling view. A caller hands in
 * the zone waterfall list through setZoneWaterfallInfoList, which stores it and triggers rebuild.
 * rebuild, copyReport and shareReport each ask GNSDiagnosticReport.generate for fresh text from
 * the current list and the custom-network flag, so copied or shared text follows the latest state
 * rather than what is on screen. setCustomNetworkEnabled only stores the flag, so call it before
 * setting the list, or call rebuild afterwards, for the card to reflect it.
 */
package jp.co.privonia.gnadsdk.inspector.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.co.privonia.gnadsdk.inspector.GNSDiagnosticReport;
import jp.co.privonia.gnadsdk.inspector.GNSZoneWaterfallInfo;

/** 診断タブView: テキストカード + アクションボタン */
public class GNSDiagnosticView extends ScrollView {
    private static final int COLOR_PRIMARY_BLUE = Color.parseColor("#1A73E8");
    private static final int COLOR_DARK_TEXT = Color.parseColor("#212121");

    /**
     * Single vertical child of the scroll view; rebuild empties and refills it, so other views
     * added here would be lost on the next rebuild.
     */
    private LinearLayout container;
    private List<GNSZoneWaterfallInfo> waterfallInfoList;
    /**
     * Passed to every report generation; it stays true until setCustomNetworkEnabled changes it.
     */
    private boolean customNetworkEnabled = true;

    public GNSDiagnosticView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundColor(Color.parseColor("#F5F5F5"));
        // Stretches the content to at least the viewport height, so the grey background fills the
        // screen when the report is short.
        setFillViewport(true);

        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        // The larger bottom padding keeps the button row clear of the scroll edge.
        container.setPadding(dp(12), dp(12), dp(12), dp(24));
        addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setZoneWaterfallInfoList(List<GNSZoneWaterfallInfo> list) {
        this.waterfallInfoList = list;
        rebuild();
    }

    public void setCustomNetworkEnabled(boolean enabled) {
        this.customNetworkEnabled = enabled;
    }

    public void rebuild() {
        // Clearing first makes repeated calls replace the card and buttons instead of stacking
        // duplicates. With a null list the view stays empty and the buttons are never created, so
        // their handlers never run against a null list.
        container.removeAllViews();

        if (waterfallInfoList == null) return;

        String reportText = GNSDiagnosticReport.generate(
            getContext(), waterfallInfoList, customNetworkEnabled);

        // テキストカード
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        card.setBackground(bg);
        card.setElevation(dp(2));
        card.setPadding(dp(12), dp(12), dp(12), dp(12));

        TextView reportView = new TextView(getContext());
        reportView.setText(reportText);
        reportView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        reportView.setTextColor(COLOR_DARK_TEXT);
        reportView.setTypeface(Typeface.MONOSPACE);
        // No added spacing and a 1.1 multiplier give the dense monospace text 10% taller lines.
        reportView.setLineSpacing(0, 1.1f);
        card.addView(reportView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        container.addView(card, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        // アクションボタン
        addActionButtons();
    }

    private void addActionButtons() {
        LinearLayout buttonRow = new LinearLayout(getContext());
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44));
        rowParams.topMargin = dp(12);
        buttonRow.setLayoutParams(rowParams);

        // 塗りボタン: Copy Report
        TextView copyBtn = createFilledButton("Copy Report");
        copyBtn.setOnClickListener(v -> copyReport());
        // Zero width with weight 1 on both buttons splits the room left after the 12 dp spacer
        // equally between them.
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        buttonRow.addView(copyBtn, copyParams);

        // マージン
        View spacer = new View(getContext());
        // Fixed 12 dp wide, 1 px high spacer that only separates the two weighted buttons.
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(dp(12), 1);
        buttonRow.addView(spacer, spacerParams);

        // ボーダーボタン: 共有
        TextView shareBtn = createOutlinedButton("Share");
        shareBtn.setOnClickListener(v -> shareReport());
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        buttonRow.addView(shareBtn, shareParams);

        container.addView(buttonRow);
    }

    private TextView createFilledButton(String title) {
        TextView btn = new TextView(getContext());
        btn.setText(title);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btn.setTextColor(Color.WHITE);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setGravity(android.view.Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_PRIMARY_BLUE);
        bg.setCornerRadius(dp(8));
        btn.setBackground(bg);
        btn.setClickable(true);
        btn.setFocusable(true);
        return btn;
    }

    private TextView createOutlinedButton(String title) {
        TextView btn = new TextView(getContext());
        btn.setText(title);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btn.setTextColor(COLOR_PRIMARY_BLUE);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setGravity(android.view.Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        bg.setStroke(dp(1), COLOR_PRIMARY_BLUE);
        btn.setBackground(bg);
        btn.setClickable(true);
        btn.setFocusable(true);
        return btn;
    }

    private void copyReport() {
        // Regenerated on each click, so a flag change made since the last rebuild shows up in the
        // copied text.
        String reportText = GNSDiagnosticReport.generate(
            getContext(), waterfallInfoList, customNetworkEnabled);

        ClipboardManager clipboard = (ClipboardManager)
            getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast is shown.
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("GN Ad Inspector Report", reportText);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), "Report copied to clipboard", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareReport() {
        String reportText = GNSDiagnosticReport.generate(
            getContext(), waterfallInfoList, customNetworkEnabled);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "GN Ad Inspector Diagnostic Report");
        intent.putExtra(Intent.EXTRA_TEXT, reportText);
        // The chooser lets the user pick the receiving app each time instead of using a default.
        getContext().startActivity(Intent.createChooser(intent, "Share Diagnostic Report"));
    }

    /**
     * Converts dp to pixels by screen density and truncates the result; at density 2.625, dp(8) is
     * 21 px.
     */
    private int dp(int value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density);
    }
}
