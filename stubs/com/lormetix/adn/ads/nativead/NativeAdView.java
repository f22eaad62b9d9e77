/* Stand-in for the LormeTix SDK: the container a native ad is registered on, with its asset views. */
package com.lormetix.adn.ads.nativead;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    View headLineView;
    View bodyView;
    View iconView;
    View callToActionView;
    MediaView mediaView;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setHeadLineView(View view) {
        headLineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setMediaView(MediaView view) {
        if (mediaView != null && mediaView != view && mediaView.getParent() == this) {
            removeView(mediaView);
        }
        mediaView = view;
        if (view.getParent() == null) {
            addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
