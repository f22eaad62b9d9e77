/*
 * Creates GetUniversalRequestSharedData from the timestamps helper and the session, device-info
 * and developer-consent repositories, each resolved by class from the registry and cast to its
 * type.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DeveloperConsentRepository
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetSharedDataTimestamps
import com.unity3d.ads.core.domain.GetUniversalRequestSharedData

internal class GetUniversalRequestSharedDataProvider70(private val registry: ServicesRegistry) : Function0<GetUniversalRequestSharedData> {
    override fun invoke(): GetUniversalRequestSharedData {
        // GetSharedDataTimestampsProvider71 yields the timestamps type, and the four arguments are
        // positional, so they must follow the order of provideGetUniversalRequestSharedData.
        return ServiceProvider.provideGetUniversalRequestSharedData(
            registry.resolveService(ServiceKey("", GetSharedDataTimestamps::class)) as GetSharedDataTimestamps,
            registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
            registry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository,
            registry.resolveService(ServiceKey("", DeveloperConsentRepository::class)) as DeveloperConsentRepository
        )
    }
}
