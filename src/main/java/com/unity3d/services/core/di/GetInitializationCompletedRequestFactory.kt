/*
 * Creates the GetInitializationCompletedRequest through ServiceProvider. It hands over the
 * GetUniversalRequestForPayLoad and the DeviceInfoRepository, both resolved from the registry
 * under empty-name keys and passed in that order.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.domain.GetInitializationCompletedRequest
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad

internal class GetInitializationCompletedRequestFactory(private val registry: ServicesRegistry) : () -> GetInitializationCompletedRequest {
    override fun invoke(): GetInitializationCompletedRequest = ServiceProvider.provideGetInitializationCompletedRequest(
        registry.resolveService(ServiceKey("", GetUniversalRequestForPayLoad::class)),
        registry.resolveService(ServiceKey("", DeviceInfoRepository::class)),
    )
}
