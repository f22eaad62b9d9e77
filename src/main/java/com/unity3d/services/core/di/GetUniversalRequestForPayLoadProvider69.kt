/*
 * Builds GetUniversalRequestForPayLoad around a single GetUniversalRequestSharedData taken from
 * the registry, which is the type that GetUniversalRequestSharedDataProvider70 in this package
 * constructs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad
import com.unity3d.ads.core.domain.GetUniversalRequestSharedData

internal class GetUniversalRequestForPayLoadProvider69(private val registry: ServicesRegistry) : Function0<GetUniversalRequestForPayLoad> {
    override fun invoke(): GetUniversalRequestForPayLoad {
        return ServiceProvider.provideGetUniversalRequestForPayLoad(
            registry.resolveService(ServiceKey("", GetUniversalRequestSharedData::class)) as GetUniversalRequestSharedData
        )
    }
}
