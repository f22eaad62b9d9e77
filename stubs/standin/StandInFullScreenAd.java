/*
 * Shared by the ad-network stand-ins (AppLovin, Pangle, Unity Ads, Vungle): shows a full-screen ad
 * as a dialog over the activity, naming the network and placement, with a Close button.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StandInFullScreenAd {

    private StandInFullScreenAd() {
    }

    /**
     * onShown runs once the dialog shows, onClosed once the user closes it.
     */
    public static Dialog show(Activity activity, String label, Runnable onShown, final Runnable onClosed) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.rgb(20, 40, 90));
        TextView text = new TextView(activity);
        text.setText(label);
        text.setTextColor(Color.WHITE);
        text.setTextSize(24);
        layout.addView(text);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                onClosed.run();
            }
        });
        dialog.show();
        onShown.run();
        return dialog;
    }

    public static void post(Runnable step) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(step);
    }
}
