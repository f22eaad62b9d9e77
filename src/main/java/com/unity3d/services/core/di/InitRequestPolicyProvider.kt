/*
 * Supplies the init-request GetRequestPolicy; like the ad, operative-event and other policy
 * providers, it differs only in which ServiceProvider factory receives the SessionRepository.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetRequestPolicy

internal class InitRequestPolicyProvider(private val servicesRegistry: ServicesRegistry) : () -> GetRequestPolicy {
    override fun invoke(): GetRequestPolicy {
        return ServiceProvider.provideInitRequestPolicy(servicesRegistry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository)
    }
}
