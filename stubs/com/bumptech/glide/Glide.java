/*
 * Stand-in for the Glide image loader (an AAR, not served as a plain jar): with(context) gives a
 * RequestManager whose requests set the image on the target ImageView at once.
 */
package com.bumptech.glide;

import android.content.Context;

public final class Glide {
    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
