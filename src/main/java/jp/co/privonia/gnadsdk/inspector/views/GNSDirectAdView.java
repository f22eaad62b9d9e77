/*
 * Renders a direct ad response for one zone: a zone header card, then a key/value card of the
 * first ad's fields, then the URL-decoded JS tag in a selectable code block with a copy button.
 * Everything is built once in the constructor from the GNSZoneWaterfallInfo passed in, and no
 * method refreshes it. buildView parses the response string with parseFirstAd. The Response Info
 * and JS Tag sections are added only when that yields an ad object, so a missing, empty or
 * unparseable response leaves just the header. The js_tag field is kept out of the key/value card
 * and shown in its own section.
 */
package jp.co.privonia.gnadsdk.inspector.views;

import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.Iterator;

import jp.co.privonia.gnadsdk.inspector.GNSZoneWaterfallInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/** Direct広告の全レスポンス情報表示View */
public class GNSDirectAdView extends ScrollView {

    public GNSDirectAdView(Context context, GNSZoneWaterfallInfo info) {
        super(context);
        setBackgroundColor(Color.parseColor("#F5F5F5"));
        buildView(info);
    }

    /**
     * Adds every section to one vertical layout, then attaches that layout as the scroll view's
     * only child.
     */
    private void buildView(GNSZoneWaterfallInfo info) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(12), dp(12), dp(12));

        // Zone header card
        addZoneHeader(root, info);

        // Parse direct_ad_response JSON
        String jsonStr = info.getDirectAdResponse();
        // A null or empty response skips parsing entirely, leaving only the header card.
        if (jsonStr != null && !jsonStr.isEmpty()) {
            JSONObject adJson = parseFirstAd(jsonStr);
            if (adJson != null) {
                addResponseInfo(root, adJson);
                addJsTagSection(root, adJson);
            }
        }

        addView(root, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void addZoneHeader(LinearLayout parent, GNSZoneWaterfallInfo info) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.parseColor("#E8EAF6"));
        cardBg.setCornerRadius(dp(8));
        card.setBackground(cardBg);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));

        TextView zoneTitle = new TextView(getContext());
        zoneTitle.setText("Zone " + info.getZoneId());
        zoneTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        zoneTitle.setTypeface(null, Typeface.BOLD);
        zoneTitle.setTextColor(Color.parseColor("#1A1A2E"));
        card.addView(zoneTitle);

        TextView subtitle = new TextView(getContext());
        // The subtitle is fixed text and is not taken from info.
        subtitle.setText("Banner — Privonia SSP");
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitle.setTextColor(Color.parseColor("#616161"));
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subParams.topMargin = dp(4);
        card.addView(subtitle, subParams);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(8);
        parent.addView(card, cardParams);
    }

    private void addResponseInfo(LinearLayout parent, JSONObject adJson) {
        // Section header
        TextView sectionHeader = new TextView(getContext());
        sectionHeader.setText("Response Info");
        sectionHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sectionHeader.setTypeface(null, Typeface.BOLD);
        sectionHeader.setTextColor(Color.parseColor("#424242"));
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerParams.bottomMargin = dp(6);
        parent.addView(sectionHeader, headerParams);

        // Info card
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(dp(8));
        card.setBackground(cardBg);
        card.setPadding(dp(14), dp(10), dp(14), dp(10));

        // Add all fields except js_tag (displayed separately)
        Iterator<String> keys = adJson.keys();
        boolean isFirst = true;
        while (keys.hasNext()) {
            String key = keys.next();
            // Skipping before isFirst is cleared means a leading js_tag key does not put a divider
            // above the first visible row.
            if ("js_tag".equals(key)) continue;

            if (!isFirst) {
                // Divider
                View div = new View(getContext());
                div.setBackgroundColor(Color.parseColor("#F0F0F0"));
                LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, 1);
                divParams.topMargin = dp(6);
                divParams.bottomMargin = dp(6);
                card.addView(div, divParams);
            }
            isFirst = false;

            addInfoRow(card, key, formatJsonValue(adJson, key));
        }

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(12);
        parent.addView(card, cardParams);
    }

    /**
     * Turns a field into display text. An absent key gives "null"; an object with a color key
     * gives a compact "color WxH" string; other objects and arrays give their JSON text; anything
     * else goes through String.valueOf. For example, {"color":"#FFFFFF","width":320,"height":50}
     * becomes "#FFFFFF 320x50", and a missing width or height shows as 0.
     */
    private String formatJsonValue(JSONObject json, String key) {
        Object val = json.opt(key);
        // opt returns null only for an absent key; a JSON null value is JSONObject.NULL and falls
        // through to String.valueOf, which also prints "null".
        if (val == null) return "null";
        if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject) val;
            if (obj.has("color")) {
                return obj.optString("color", "") + " " + obj.optInt("width", 0) + "x" + obj.optInt("height", 0);
            }
            return obj.toString();
        }
        if (val instanceof JSONArray) {
            JSONArray arr = (JSONArray) val;
            // An empty array is shown as "[]" directly; non-empty arrays use their JSON text.
            if (arr.length() == 0) return "[]";
            return arr.toString();
        }
        return String.valueOf(val);
    }

    private void addJsTagSection(LinearLayout parent, JSONObject adJson) {
        String encodedJsTag = adJson.optString("js_tag", "");
        // A missing or empty tag omits the whole JS Tag section, including its copy button.
        if (encodedJsTag.isEmpty()) return;

        String decoded;
        try {
            // Decodes as UTF-8 form data, so percent escapes are expanded and '+' becomes a space.
            // A malformed escape throws, and the raw text is then shown and copied instead.
            decoded = URLDecoder.decode(encodedJsTag, "UTF-8");
        } catch (Exception e) {
            decoded = encodedJsTag;
        }
        // Final copy, so the click listener can capture the decoded text.
        final String jsTag = decoded;

        // Header row with copy button
        LinearLayout headerRow = new LinearLayout(getContext());
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView headerLabel = new TextView(getContext());
        headerLabel.setText("JS Tag");
        headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        headerLabel.setTypeface(null, Typeface.BOLD);
        headerLabel.setTextColor(Color.parseColor("#424242"));
        // Zero width with weight 1 makes the label take the free space and pushes the copy button
        // to the right edge.
        headerRow.addView(headerLabel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        // Copy button
        TextView copyBtn = new TextView(getContext());
        copyBtn.setText("Copy");
        copyBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        copyBtn.setTypeface(null, Typeface.BOLD);
        copyBtn.setTextColor(Color.WHITE);
        copyBtn.setGravity(Gravity.CENTER);
        copyBtn.setPadding(dp(14), dp(6), dp(14), dp(6));
        copyBtn.setClickable(true);
        copyBtn.setFocusable(true);
        GradientDrawable copyBtnBg = new GradientDrawable();
        copyBtnBg.setShape(GradientDrawable.RECTANGLE);
        copyBtnBg.setCornerRadius(dp(4));
        copyBtnBg.setColor(Color.parseColor("#1A73E8"));
        copyBtn.setBackground(copyBtnBg);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // If the clipboard service is unavailable, the click does nothing.
                if (cm != null) {
                    ClipData clip = ClipData.newPlainText("js_tag", jsTag);
                    cm.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "JS Tag copied", Toast.LENGTH_SHORT).show();
                }
            }
        });
        headerRow.addView(copyBtn);

        LinearLayout.LayoutParams headerRowParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerRowParams.bottomMargin = dp(6);
        parent.addView(headerRow, headerRowParams);

        // JS Tag code block
        TextView codeTV = new TextView(getContext());
        codeTV.setText(jsTag);
        codeTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        codeTV.setTextColor(Color.parseColor("#37474F"));
        codeTV.setTypeface(Typeface.MONOSPACE);
        codeTV.setPadding(dp(14), dp(10), dp(14), dp(10));
        // Selectable, so users can copy part of the tag by hand; the Copy button copies all of it.
        codeTV.setTextIsSelectable(true);

        GradientDrawable codeBg = new GradientDrawable();
        codeBg.setColor(Color.WHITE);
        codeBg.setCornerRadius(dp(8));
        codeTV.setBackground(codeBg);

        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        parent.addView(codeTV, codeParams);
    }

    private void addInfoRow(LinearLayout parent, String key, String value) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView keyTV = new TextView(getContext());
        keyTV.setText(key);
        keyTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        keyTV.setTextColor(Color.parseColor("#757575"));
        // The 110 dp minimum lines values up in a column for short keys; a longer key widens only
        // its own row.
        keyTV.setMinWidth(dp(110));
        row.addView(keyTV, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView valueTV = new TextView(getContext());
        valueTV.setText(value);
        valueTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        valueTV.setTextColor(Color.parseColor("#212121"));
        valueTV.setTypeface(null, Typeface.BOLD);
        // The value takes the remaining row width and wraps within it.
        row.addView(valueTV, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));

        parent.addView(row, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Converts dp to pixels and truncates; at density 1.5, dp(14) gives 21 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Expects an object holding an "ads" array and returns only its first element. Any parse
     * error, a missing or empty array, or a first element that is not an object yields null.
     */
    private JSONObject parseFirstAd(String jsonStr) {
        try {
            JSONObject wrapper = new JSONObject(jsonStr);
            JSONArray ads = wrapper.optJSONArray("ads");
            if (ads != null && ads.length() > 0) {
                return ads.getJSONObject(0);
            }
        } catch (Exception ignored) {}
        return null;
    }
}
