/*
 * Builds HandleGatewayInitializationResponse from the initialization-completed request trigger,
 * the session repository and a bn instance registered under the name sdk.
 */
package com.unity3d.services.core.di

import com.tradplus.ads.bn
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.HandleGatewayInitializationResponse
import com.unity3d.ads.core.domain.TriggerInitializationCompletedRequest

internal class HandleGatewayInitializationResponseProvider68(private val registry: ServicesRegistry) : Function0<HandleGatewayInitializationResponse> {
    override fun invoke(): HandleGatewayInitializationResponse {
        // Unlike the other two lookups, the bn lookup uses the name sdk, which selects that
        // specific binding of the type. All three arguments are positional.
        return ServiceProvider.provideHandleGatewayInitializationResponse(
            registry.resolveService(ServiceKey("", TriggerInitializationCompletedRequest::class)) as TriggerInitializationCompletedRequest,
            registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
            registry.resolveService(ServiceKey("sdk", bn::class)) as bn
        )
    }
}
