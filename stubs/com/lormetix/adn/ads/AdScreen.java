/*
 * Stand-in for the LormeTix SDK: the full-screen window that shows an ad (or a banner's landing
 * page). A tap on it is a click; closing it is the dismissal.
 */
package com.lormetix.adn.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public final class AdScreen {
    private AdScreen() {
    }

    /** Returns null when the context can't hold a window (not an Activity). */
    public static Dialog open(Context context, String text, final Runnable onShown, final Runnable onClick,
            final Runnable onClosed) {
        if (!(context instanceof Activity)) {
            return null;
        }
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView content = new TextView(context);
        content.setText(text);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.run();
            }
        });
        dialog.setContentView(content);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                onShown.run();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                onClosed.run();
            }
        });
        dialog.show();
        return dialog;
    }
}
