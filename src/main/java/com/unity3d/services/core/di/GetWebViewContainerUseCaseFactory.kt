/*
 * Creates the AndroidGetWebViewContainerUseCase via ServiceProvider from three registry entries,
 * passed in this order: the Android Context, the AndroidWebViewClient and
 * SendWebViewClientErrorDiagnostics. The Context is looked up through the registry like any other
 * service.
 */
package com.unity3d.services.core.di

import android.content.Context
import com.unity3d.ads.adplayer.AndroidWebViewClient
import com.unity3d.ads.core.domain.AndroidGetWebViewContainerUseCase
import com.unity3d.ads.core.domain.SendWebViewClientErrorDiagnostics

internal class GetWebViewContainerUseCaseFactory(private val registry: ServicesRegistry) : () -> AndroidGetWebViewContainerUseCase {
    override fun invoke(): AndroidGetWebViewContainerUseCase = ServiceProvider.provideGetWebViewContainerUseCase(
        registry.resolveService(ServiceKey("", Context::class)),
        registry.resolveService(ServiceKey("", AndroidWebViewClient::class)),
        registry.resolveService(ServiceKey("", SendWebViewClientErrorDiagnostics::class)),
    )
}
