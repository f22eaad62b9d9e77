package net.soltalin.sdk.adapter.internal

import android.graphics.drawable.Drawable
import android.net.Uri
import com.google.android.gms.ads.formats.NativeAd as LegacyNativeAd
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Presents a NativeAd image as the legacy image type the UnifiedNativeAdMapper takes.
 */
internal class LegacyNativeImage(private val image: NativeAd.Image) : LegacyNativeAd.Image() {
    override fun getDrawable(): Drawable? = image.drawable

    override fun getUri(): Uri? = image.uri

    override fun getScale(): Double = image.scale
}
