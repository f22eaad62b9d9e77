/*
 * Supplies the GetRequestPolicy from ServiceProvider.provideOtherRequestPolicy, built on the same
 * SessionRepository lookup that the init, ad and operative-event policy providers use.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetRequestPolicy

internal class OtherRequestPolicyProvider(private val servicesRegistry: ServicesRegistry) : () -> GetRequestPolicy {
    override fun invoke(): GetRequestPolicy {
        return ServiceProvider.provideOtherRequestPolicy(servicesRegistry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository)
    }
}
