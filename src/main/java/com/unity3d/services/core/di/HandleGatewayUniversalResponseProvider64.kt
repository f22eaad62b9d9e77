/*
 * Creates HandleGatewayUniversalResponse from the session and device-info repositories, each
 * resolved by class from the registry passed to the constructor and cast to its type.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.HandleGatewayUniversalResponse

internal class HandleGatewayUniversalResponseProvider64(private val registry: ServicesRegistry) : Function0<HandleGatewayUniversalResponse> {
    override fun invoke(): HandleGatewayUniversalResponse {
        // Argument order must match provideHandleGatewayUniversalResponse.
        return ServiceProvider.provideHandleGatewayUniversalResponse(
            registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
            registry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository
        )
    }
}
