package com.google.ads.mediation.lormetix;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * LormeTix 原生广告图片资源。
 *
 * <p>仅使用 Uri，getDrawable() 始终返回 null。</p>
 */
public class LormeTixNativeMappedImage extends NativeAd.Image {
    
    /** 图片的缩放比例。 */
    private final double scale;
    
    /** 图片的 Uri。 */
    private final Uri uri;

    /**
     * 构造函数。
     *
     * @param url 图片的 URL，通过 Uri.parse 转换为 Uri。
     * @param scale 缩放比例。
     */
    public LormeTixNativeMappedImage(@NonNull String url, double scale) {
        // The URL is parsed once, so getUri() returns the same Uri on every call.
        this.uri = Uri.parse(url);
        this.scale = scale;
    }

    /**
     * 返回图片的缩放比例。
     */
    @Override
    public double getScale() {
        return scale;
    }

    /**
     * 返回图片的 Uri。
     */
    @NonNull
    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * 返回图片的 Drawable。
     * <p>始终返回 null。</p>
     */
    @Nullable
    @Override
    public Drawable getDrawable() {
        // Only the Uri is offered; whoever calls getUri() must load the image.
        return null;
    }
}
