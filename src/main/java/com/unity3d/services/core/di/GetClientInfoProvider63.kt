/*
 * Creates GetClientInfo from the session and mediation repositories, which are resolved by class
 * from the registry given at construction.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.MediationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetClientInfo

internal class GetClientInfoProvider63(private val registry: ServicesRegistry) : Function0<GetClientInfo> {
    override fun invoke(): GetClientInfo {
        // If the registry holds a different type for either key, the cast throws
        // ClassCastException here rather than later.
        return ServiceProvider.provideGetClientInfo(
            registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
            registry.resolveService(ServiceKey("", MediationRepository::class)) as MediationRepository
        )
    }
}
