/*
 * Constructs UniversalRequestEventSender directly from the GatewayClient and
 * HandleGatewayEventResponse, resolved from the registry and passed in that order.
 * TriggerInitializationCompletedRequestFactory also resolves GatewayClient, under the same
 * empty-name key.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.events.HandleGatewayEventResponse
import com.unity3d.ads.core.domain.events.UniversalRequestEventSender
import com.unity3d.ads.gatewayclient.GatewayClient

internal class UniversalRequestEventSenderFactory(private val registry: ServicesRegistry) : () -> UniversalRequestEventSender {
    override fun invoke(): UniversalRequestEventSender = UniversalRequestEventSender(
        registry.resolveService(ServiceKey("", GatewayClient::class)),
        registry.resolveService(ServiceKey("", HandleGatewayEventResponse::class)),
    )
}
