/*
 * Creates the SdkScope via ServiceProvider from the ISDKDispatchers and the SdkErrorHandler
 * registered under the name "sdk", so that handler must be resolvable before the scope can be
 * built.
 */
package com.unity3d.services.core.di

import com.tradplus.ads.SdkErrorHandler
import com.tradplus.ads.SdkScope
import com.unity3d.services.core.domain.ISDKDispatchers

internal class SdkScopeProvider(private val servicesRegistry: ServicesRegistry) : () -> SdkScope {
    override fun invoke(): SdkScope {
        return ServiceProvider.provideSDKScope(servicesRegistry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers, servicesRegistry.resolveService(ServiceKey("sdk", SdkErrorHandler::class)) as SdkErrorHandler)
    }
}
