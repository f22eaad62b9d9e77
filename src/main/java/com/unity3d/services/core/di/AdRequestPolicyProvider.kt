/*
 * Supplies the ad-request GetRequestPolicy, built by ServiceProvider from the SessionRepository
 * that the registry resolves each time invoke runs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetRequestPolicy

internal class AdRequestPolicyProvider(private val servicesRegistry: ServicesRegistry) : () -> GetRequestPolicy {
    override fun invoke(): GetRequestPolicy {
        return ServiceProvider.provideAdRequestPolicy(servicesRegistry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository)
    }
}
