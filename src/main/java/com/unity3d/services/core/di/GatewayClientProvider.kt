/*
 * Resolves an HttpClient, a HandleGatewayUniversalResponse and a SendDiagnosticEvent from the
 * registry, in that order, and passes them to ServiceProvider to build the GatewayClient.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.HandleGatewayUniversalResponse
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.gatewayclient.GatewayClient
import com.unity3d.services.core.network.core.HttpClient

internal class GatewayClientProvider(private val servicesRegistry: ServicesRegistry) : () -> GatewayClient {
    override fun invoke(): GatewayClient {
        // Each cast throws a ClassCastException if its key resolves to an object of another type.
        return ServiceProvider.provideGatewayClient(servicesRegistry.resolveService(ServiceKey("", HttpClient::class)) as HttpClient, servicesRegistry.resolveService(ServiceKey("", HandleGatewayUniversalResponse::class)) as HandleGatewayUniversalResponse, servicesRegistry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent)
    }
}
