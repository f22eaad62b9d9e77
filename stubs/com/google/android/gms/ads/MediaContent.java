/* Stand-in for Google Mobile Ads: the main image (or video) of a native ad. */
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public final class MediaContent {
    private final Drawable mainImage;
    private final VideoController videoController = new VideoController();

    public MediaContent(Drawable mainImage) {
        this.mainImage = mainImage;
    }

    public Drawable getMainImage() {
        return mainImage;
    }

    public boolean hasVideoContent() {
        return false;
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
