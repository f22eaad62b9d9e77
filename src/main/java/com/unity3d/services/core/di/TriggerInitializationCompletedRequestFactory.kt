/*
 * Creates TriggerInitializationCompletedRequest via ServiceProvider from three registry entries:
 * the GetInitializationCompletedRequest, a GetRequestPolicy and the GatewayClient, passed in that
 * order.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetInitializationCompletedRequest
import com.unity3d.ads.core.domain.GetRequestPolicy
import com.unity3d.ads.core.domain.TriggerInitializationCompletedRequest
import com.unity3d.ads.gatewayclient.GatewayClient

internal class TriggerInitializationCompletedRequestFactory(private val registry: ServicesRegistry) : () -> TriggerInitializationCompletedRequest {
    /**
     * The policy is looked up under the name init_req rather than the empty name, so it picks one
     * particular GetRequestPolicy registration, while the other two keys stay unnamed.
     */
    override fun invoke(): TriggerInitializationCompletedRequest = ServiceProvider.provideTriggerInitializationCompletedRequest(
        registry.resolveService(ServiceKey("", GetInitializationCompletedRequest::class)),
        registry.resolveService(ServiceKey("init_req", GetRequestPolicy::class)),
        registry.resolveService(ServiceKey("", GatewayClient::class)),
    )
}
