/*
 * Draws a horizontal row of equal-width rounded text tabs. The selected tab is filled blue with
 * bold white text; the others are grey. setTabs builds one TextView per label and resets the
 * selection to the first tab. A tap or a call to selectTab records the index, restyles every tab
 * through updateTabStyles and notifies the listener. The one-argument constructor creates an empty
 * bar, and selectTab does nothing on it until setTabs is called.
 */
package jp.co.privonia.gnadsdk.inspector.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Linearカスタムセグメントタブバー */
public class GNSInspectorTabBar extends LinearLayout {
    private static final int COLOR_SELECTED_BG = Color.parseColor("#1A73E8");
    private static final int COLOR_SELECTED_TEXT = Color.WHITE;
    private static final int COLOR_UNSELECTED_BG = Color.parseColor("#E8E8E8");
    private static final int COLOR_UNSELECTED_TEXT = Color.parseColor("#333333");

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    private OnTabSelectedListener listener;
    private int selectedIndex = 0;
    private TextView[] tabViews;
    private String[] tabLabels;

    public GNSInspectorTabBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // Horizontal padding is twice the vertical: 16 dp on the sides and 8 dp on top and bottom.
        int pad = dpToPx(8);
        setPadding(pad * 2, pad, pad * 2, pad);
        setBackgroundColor(Color.parseColor("#F5F5F5"));
    }

    public GNSInspectorTabBar(Context context, String[] tabs) {
        super(context);
        setOrientation(HORIZONTAL);
        int pad = dpToPx(8);
        setPadding(pad * 2, pad, pad * 2, pad);
        setBackgroundColor(Color.parseColor("#F5F5F5"));
        setTabs(tabs);
    }

    public void setTabs(String[] tabs) {
        removeAllViews();
        this.tabLabels = tabs;
        // Selection returns to 0 here without calling the listener, so a caller tracking the index
        // must resync it after replacing the tabs.
        this.tabViews = new TextView[tabs.length];
        this.selectedIndex = 0;

        for (int i = 0; i < tabLabels.length; i++) {
            // Copy of i captured by the click listener, so each tab selects its own index.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(tabLabels[i]);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));

            // Zero width with weight 1 gives every tab an equal share of the row.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(dpToPx(4), 0, dpToPx(4), 0);
            tab.setLayoutParams(params);

            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });

            tabViews[i] = tab;
            addView(tab);
        }
        updateTabStyles();
    }

    public void selectTab(int index) {
        // Out-of-range indices and an empty bar are ignored silently; reselecting the current tab
        // still restyles the tabs and notifies the listener.
        if (tabLabels == null || index < 0 || index >= tabLabels.length) return;
        selectedIndex = index;
        updateTabStyles();
        if (listener != null) {
            listener.onTabSelected(index);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener l) {
        this.listener = l;
    }

    private void updateTabStyles() {
        if (tabViews == null) return;
        for (int i = 0; i < tabViews.length; i++) {
            // Each tab gets its own new drawable, because a color set on one shared drawable
            // instance would change every tab using it.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(dpToPx(8));

            if (i == selectedIndex) {
                drawable.setColor(COLOR_SELECTED_BG);
                tabViews[i].setTextColor(COLOR_SELECTED_TEXT);
                tabViews[i].setTypeface(null, android.graphics.Typeface.BOLD);
            } else {
                drawable.setColor(COLOR_UNSELECTED_BG);
                tabViews[i].setTextColor(COLOR_UNSELECTED_TEXT);
                tabViews[i].setTypeface(null, android.graphics.Typeface.NORMAL);
            }
            tabViews[i].setBackground(drawable);
        }
    }

    /**
     * Truncates after scaling by density; at density 3, dpToPx(8) is 24 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }
}
