/*
 * Stand-in for Glide's RequestManager: starts a request for a drawable resource id or a Drawable.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class RequestManager {
    private final Context mContext;

    RequestManager(Context context) {
        mContext = context;
    }

    public RequestBuilder<Drawable> load(Integer resourceId) {
        return new RequestBuilder<>(mContext, resourceId, null);
    }

    public RequestBuilder<Drawable> load(Drawable drawable) {
        return new RequestBuilder<>(mContext, null, drawable);
    }
}
