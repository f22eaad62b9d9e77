/*
 * Delegates to ServiceProvider for the AndroidWebViewClient and takes no dependencies from the
 * registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.adplayer.AndroidWebViewClient

internal object AndroidWebViewClientProvider : () -> AndroidWebViewClient {
    override fun invoke(): AndroidWebViewClient {
        return ServiceProvider.provideAndroidWebViewClient()
    }
}
