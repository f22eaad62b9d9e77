/*
 * Stand-in for Glide's RequestBuilder: into(view) shows the source on the ImageView right away
 * (no cache, no threads); a null source clears the view, as a failed Glide load does.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public final class RequestBuilder<T> {
    private final Context mContext;
    private final Integer mResourceId;
    private final Drawable mDrawable;
    private DownsampleStrategy mDownsample;

    RequestBuilder(Context context, Integer resourceId, Drawable drawable) {
        mContext = context;
        mResourceId = resourceId;
        mDrawable = drawable;
    }

    public RequestBuilder<T> downsample(DownsampleStrategy strategy) {
        mDownsample = strategy;
        return this;
    }

    public ImageView into(ImageView view) {
        if (mResourceId != null) {
            view.setImageDrawable(mContext.getDrawable(mResourceId));
        } else {
            view.setImageDrawable(mDrawable);
        }
        return view;
    }
}
