/*
 * Builds and shows a form in code that collects one or two identifier strings for a custom ad
 * network and passes the result to a caller-supplied listener. The static show method creates a
 * dimmed full-screen root and a white card. It fills the card with a header from buildHeader,
 * label/input/error rows from createInputField and createErrorLabel, and a Cancel/Save button row,
 * then shows the Dialog. Validation runs only when Save is tapped. If it passes, show either
 * updates the entry it was given or builds a new one, calls the listener, then dismisses. Every
 * size goes through dp, and the class keeps no state between calls.
 */
package jp.co.privonia.gnadsdk.inspector.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.privonia.gnadsdk.inspector.GNSCustomNetworkEntry;
import jp.co.privonia.gnadsdk.inspector.GNSCustomNetworkRegistry;

public class GNSNetworkConfigDialog {

    /**
     * Receives the entry once Save passes validation. In edit mode this is the same object passed
     * to show as existingEntry, already updated with the new values.
     */
    public interface OnNetworkConfiguredListener {
        void onNetworkConfigured(GNSCustomNetworkEntry config);
    }

    /**
     * A null existingEntry means create mode, and zoneType is used only then. networkInfo and its
     * networkDisplayName must be non-null, because buildHeader calls length() on the name.
     * listener is invoked only from a successful Save, never on Cancel, close or outside taps.
     */
    public static void show(Activity activity, GNSCustomNetworkRegistry.NetworkParamInfo networkInfo,
                            int zoneType, GNSCustomNetworkEntry existingEntry,
                            OnNetworkConfiguredListener listener) {
        // A translucent, title-less theme lets the dialog window cover the screen, so the root
        // view can draw its own scrim behind the card.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // The window is later made full-screen, so outside taps actually land on the root view,
        // whose own click listener does the dismissing.
        dialog.setCanceledOnTouchOutside(true);

        boolean isEdit = existingEntry != null;

        // Root container
        FrameLayout root = new FrameLayout(activity);
        // A half-transparent black fill dims the activity behind the card.
        root.setBackgroundColor(Color.parseColor("#80000000"));
        // Tapping anywhere on the scrim closes the dialog without calling the listener.
        root.setOnClickListener(v -> dialog.dismiss());

        // Card
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        // The card must be clickable so it consumes taps inside it. Otherwise they would fall
        // through to the root listener and close the dialog.
        card.setClickable(true);
        card.setFocusable(true);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(dp(activity, 16));
        card.setBackground(cardBg);
        card.setElevation(dp(activity, 24));

        // Header
        buildHeader(activity, card, dialog, networkInfo, isEdit);

        // Divider
        View divider = new View(activity);
        divider.setBackgroundColor(Color.parseColor("#E0E0E0"));
        // The height is 1 raw pixel, not dp, so the line stays hairline-thin on every density.
        card.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Form section
        LinearLayout formSection = new LinearLayout(activity);
        formSection.setOrientation(LinearLayout.VERTICAL);
        formSection.setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), dp(activity, 8));

        // external_link_id field (mandatory)
        EditText externalLinkIdInput = createInputField(activity, formSection,
                networkInfo.externalLinkIdLabel, true,
                "Enter " + networkInfo.externalLinkIdLabel,
                existingEntry != null ? existingEntry.getExternalLinkId() : null);
        // The error label sits directly under its input and stays hidden until a failed Save fills
        // it in.
        TextView externalLinkIdError = createErrorLabel(activity, formSection);

        // external_link_media_id field (conditional)
        EditText externalLinkMediaIdInput = null;
        TextView externalLinkMediaIdError = null;
        // The media-ID row is built when it is required or when it has a non-empty label. For
        // example, required=false with a label gives an optional row, while required=false with a
        // null label gives no row. In that case the input and error label stay null, and the Save
        // handler checks for that.
        if (networkInfo.externalLinkMediaIdRequired || (networkInfo.externalLinkMediaIdLabel != null && !networkInfo.externalLinkMediaIdLabel.isEmpty())) {
            // Add spacing between fields
            View spacer = new View(activity);
            formSection.addView(spacer, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 12)));

            // The required flag decides whether the label ends in " *" or " (optional)". The
            // existing media ID, if any, pre-fills the field.
            externalLinkMediaIdInput = createInputField(activity, formSection,
                    networkInfo.externalLinkMediaIdLabel, networkInfo.externalLinkMediaIdRequired,
                    "Enter " + networkInfo.externalLinkMediaIdLabel,
                    existingEntry != null ? existingEntry.getExternalLinkMediaId() : null);
            externalLinkMediaIdError = createErrorLabel(activity, formSection);
        }

        card.addView(formSection, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // These final copies exist because the lambda below may only capture effectively-final
        // locals, and the media-ID variables are reassigned inside the if above.
        final EditText finalExternalLinkIdInput = externalLinkIdInput;
        final EditText finalExternalLinkMediaIdInput = externalLinkMediaIdInput;
        final TextView finalExternalLinkIdError = externalLinkIdError;
        final TextView finalExternalLinkMediaIdError = externalLinkMediaIdError;

        // Buttons divider
        View btnDivider = new View(activity);
        btnDivider.setBackgroundColor(Color.parseColor("#F0F0F0"));
        LinearLayout.LayoutParams btnDivParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // A top margin separates the form from the button row; the divider itself is again 1 raw
        // pixel tall.
        btnDivParams.topMargin = dp(activity, 16);
        card.addView(btnDivider, btnDivParams);

        // Button row
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        // END gravity pushes Cancel and Save to the trailing edge of the row.
        buttonRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttonRow.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14));

        // Cancel
        TextView cancelBtn = new TextView(activity);
        cancelBtn.setText("Cancel");
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cancelBtn.setTypeface(null, Typeface.BOLD);
        cancelBtn.setTextColor(Color.parseColor("#757575"));
        cancelBtn.setPadding(dp(activity, 20), dp(activity, 10), dp(activity, 20), dp(activity, 10));
        cancelBtn.setClickable(true);
        cancelBtn.setFocusable(true);
        // Cancel only dismisses, and nothing already typed is written anywhere.
        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        buttonRow.addView(cancelBtn);

        // Save
        TextView saveBtn = new TextView(activity);
        // The button label follows the mode set by existingEntry, matching the header title built
        // in buildHeader.
        saveBtn.setText(isEdit ? "Update" : "Save");
        saveBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        saveBtn.setTypeface(null, Typeface.BOLD);
        saveBtn.setTextColor(Color.WHITE);
        saveBtn.setGravity(Gravity.CENTER);
        saveBtn.setPadding(dp(activity, 28), dp(activity, 10), dp(activity, 28), dp(activity, 10));
        saveBtn.setClickable(true);
        saveBtn.setFocusable(true);
        GradientDrawable saveBg = new GradientDrawable();
        saveBg.setShape(GradientDrawable.RECTANGLE);
        saveBg.setCornerRadius(dp(activity, 8));
        saveBg.setColor(Color.parseColor("#1A73E8"));
        saveBtn.setBackground(saveBg);
        // Reads and trims both fields, clears old errors, validates, then either updates or
        // creates the entry before notifying the listener and closing.
        saveBtn.setOnClickListener(v -> {
            // Trimming means a value made only of spaces counts as empty and fails the required
            // check.
            String extIdValue = finalExternalLinkIdInput.getText().toString().trim();
            // When no media-ID row exists, the value becomes "" rather than null, so saved entries
            // always carry a non-null media ID.
            String extMediaIdValue = (finalExternalLinkMediaIdInput != null)
                    ? finalExternalLinkMediaIdInput.getText().toString().trim() : "";

            // Validate
            finalExternalLinkIdError.setVisibility(View.GONE);
            // Both error labels are hidden first, so a message from an earlier failed tap
            // disappears once that field is filled.
            if (finalExternalLinkMediaIdError != null) finalExternalLinkMediaIdError.setVisibility(View.GONE);

            // Both checks run before returning, so both errors can show on the same tap.
            boolean valid = true;

            if (extIdValue.isEmpty()) {
                finalExternalLinkIdError.setText(networkInfo.externalLinkIdLabel + " is required");
                finalExternalLinkIdError.setVisibility(View.VISIBLE);
                valid = false;
            }

            if (networkInfo.externalLinkMediaIdRequired && extMediaIdValue.isEmpty()) {
                // A required media ID always causes the row to be built, so this null check only
                // protects against the optional-row case.
                if (finalExternalLinkMediaIdError != null) {
                    finalExternalLinkMediaIdError.setText(networkInfo.externalLinkMediaIdLabel + " is required");
                    finalExternalLinkMediaIdError.setVisibility(View.VISIBLE);
                }
                valid = false;
            }

            // On failure the dialog stays open with the errors visible, and the listener is not
            // called.
            if (!valid) return;

            GNSCustomNetworkEntry config;
            // Edit mode changes the caller's object in place. Its adapter class, display name and
            // zone type stay as they were, and the zoneType argument is ignored.
            if (existingEntry != null) {
                existingEntry.setExternalLinkId(extIdValue);
                existingEntry.setExternalLinkMediaId(extMediaIdValue);
                config = existingEntry;
            } else {
                config = new GNSCustomNetworkEntry(
                        networkInfo.adapterClassName, networkInfo.networkDisplayName,
                        extIdValue, extMediaIdValue, zoneType);
            }

            // The listener runs before dismiss, so an exception thrown from it skips the dismiss
            // and leaves the dialog on screen.
            listener.onNetworkConfigured(config);
            dialog.dismiss();
        });
        LinearLayout.LayoutParams saveBtnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This margin is the gap between Cancel and Save.
        saveBtnParams.leftMargin = dp(activity, 12);
        buttonRow.addView(saveBtn, saveBtnParams);

        card.addView(buttonRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Add card to root with margins
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The card fills the width minus 24dp on each side, with no vertical margin. CENTER
        // gravity then places it in the middle of the screen.
        int cardMargin = dp(activity, 24);
        cardParams.setMargins(cardMargin, 0, cardMargin, 0);
        cardParams.gravity = Gravity.CENTER;
        root.addView(card, cardParams);

        dialog.setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Window window = dialog.getWindow();
        if (window != null) {
            // The window is resized after setContentView so the dialog covers the whole screen.
            // Its background is cleared so only the root's scrim shows. Pan mode shifts the window
            // so the focused field stays visible above the soft keyboard.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        dialog.show();
    }

    /**
     * Adds the header block to the parent card: a title that reads Edit or Configure depending on
     * isEdit, a round badge with the network's initial next to its name, and a close control that
     * dismisses the dialog. It must be called before the form is added, because LinearLayout
     * stacks children in the order they are added.
     */
    private static void buildHeader(Activity activity, LinearLayout parent, Dialog dialog,
                                    GNSCustomNetworkRegistry.NetworkParamInfo networkInfo, boolean isEdit) {
        LinearLayout headerSection = new LinearLayout(activity);
        headerSection.setOrientation(LinearLayout.VERTICAL);
        headerSection.setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 16), dp(activity, 16));

        LinearLayout headerRow = new LinearLayout(activity);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        // Title and badge
        LinearLayout titleColumn = new LinearLayout(activity);
        titleColumn.setOrientation(LinearLayout.VERTICAL);

        TextView titleText = new TextView(activity);
        titleText.setText(isEdit ? "Edit Configuration" : "Configure Network");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setTextColor(Color.parseColor("#1A1A2E"));
        titleColumn.addView(titleText);

        LinearLayout badgeRow = new LinearLayout(activity);
        badgeRow.setOrientation(LinearLayout.HORIZONTAL);
        badgeRow.setGravity(Gravity.CENTER_VERTICAL);

        // Letter badge
        LinearLayout letterBadge = new LinearLayout(activity);
        letterBadge.setGravity(Gravity.CENTER);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setShape(GradientDrawable.OVAL);
        badgeBg.setColor(Color.parseColor("#E3F2FD"));
        letterBadge.setBackground(badgeBg);
        int badgeSize = dp(activity, 22);
        TextView letterLabel = new TextView(activity);
        // The badge shows the display name's first character in upper case, or "?" for an empty
        // name. For example, "sample" gives "S".
        letterLabel.setText(networkInfo.networkDisplayName.length() > 0 ? networkInfo.networkDisplayName.substring(0, 1).toUpperCase() : "?");
        letterLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        letterLabel.setTypeface(null, Typeface.BOLD);
        letterLabel.setTextColor(Color.parseColor("#1A73E8"));
        letterLabel.setGravity(Gravity.CENTER);
        letterBadge.addView(letterLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(badgeSize, badgeSize);
        badgeParams.rightMargin = dp(activity, 6);
        badgeRow.addView(letterBadge, badgeParams);

        TextView subtitleLabel = new TextView(activity);
        subtitleLabel.setText(networkInfo.networkDisplayName);
        subtitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitleLabel.setTypeface(null, Typeface.BOLD);
        subtitleLabel.setTextColor(Color.parseColor("#1A73E8"));
        badgeRow.addView(subtitleLabel);

        LinearLayout.LayoutParams badgeRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeRowParams.topMargin = dp(activity, 6);
        titleColumn.addView(badgeRow, badgeRowParams);

        // With zero width and weight 1, the title column takes all leftover width, which pushes
        // the close control to the right edge.
        headerRow.addView(titleColumn, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Close button
        TextView closeBtn = new TextView(activity);
        closeBtn.setText("\u2715");
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        closeBtn.setTextColor(Color.parseColor("#9E9E9E"));
        closeBtn.setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), dp(activity, 4));
        closeBtn.setClickable(true);
        closeBtn.setFocusable(true);
        // Like Cancel, this closes the dialog without calling the listener.
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        headerRow.addView(closeBtn);

        headerSection.addView(headerRow);
        parent.addView(headerSection, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Appends a bold label and then a single-line text input to parent, in that order, and returns
     * the input so the caller can read it later. A required field gets " *" after its label, an
     * optional one gets " (optional)". A null or empty defaultValue leaves the field blank so the
     * hint shows.
     */
    private static EditText createInputField(Activity activity, LinearLayout parent,
                                             String label, boolean required,
                                             String hint, String defaultValue) {
        TextView labelView = new TextView(activity);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        labelView.setTypeface(null, Typeface.BOLD);
        labelView.setTextColor(Color.parseColor("#424242"));
        labelView.setText(required ? label + " *" : label + " (optional)");
        parent.addView(labelView);

        EditText editText = new EditText(activity);
        editText.setHint(hint);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        editText.setTextColor(Color.parseColor("#212121"));
        editText.setHintTextColor(Color.parseColor("#BDBDBD"));
        editText.setSingleLine(true);
        editText.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setShape(GradientDrawable.RECTANGLE);
        inputBg.setCornerRadius(dp(activity, 8));
        // The stroke width is 1 raw pixel, not converted through dp.
        inputBg.setStroke(1, Color.parseColor("#E0E0E0"));
        inputBg.setColor(Color.parseColor("#FAFAFA"));
        editText.setBackground(inputBg);

        if (defaultValue != null && !defaultValue.isEmpty()) {
            editText.setText(defaultValue);
        }

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputParams.topMargin = dp(activity, 6);
        parent.addView(editText, inputParams);

        return editText;
    }

    /**
     * Adds a red, initially GONE label to parent and returns it. While GONE it takes no space, so
     * the form shows no gap until the Save handler makes it visible.
     */
    private static TextView createErrorLabel(Activity activity, LinearLayout parent) {
        TextView errorLabel = new TextView(activity);
        errorLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        errorLabel.setTextColor(Color.parseColor("#F44336"));
        errorLabel.setVisibility(View.GONE);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errorParams.topMargin = dp(activity, 4);
        parent.addView(errorLabel, errorParams);

        return errorLabel;
    }

    /**
     * Converts dp to pixels using the activity's display density, then truncates toward zero. For
     * example, 16 at density 2.0 gives 32, and 1 at density 1.5 gives 1.5, which truncates to 1.
     */
    private static int dp(Activity activity, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}
