/*
 * Creates the GetWebViewBridgeUseCase via ServiceProvider. Its only dependency is the
 * ISDKDispatchers resolved from the registry, so no repository is needed.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetWebViewBridgeUseCase
import com.unity3d.services.core.domain.ISDKDispatchers

internal class GetWebViewBridgeUseCaseFactory(private val registry: ServicesRegistry) : () -> GetWebViewBridgeUseCase {
    override fun invoke(): GetWebViewBridgeUseCase = ServiceProvider.provideGetWebViewBridgeUseCase(
        registry.resolveService(ServiceKey("", ISDKDispatchers::class)),
    )
}
