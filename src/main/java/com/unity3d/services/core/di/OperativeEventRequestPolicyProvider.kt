/*
 * Supplies the GetRequestPolicy for operative events, made by ServiceProvider from the
 * SessionRepository that the registry resolves each time invoke runs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetRequestPolicy

internal class OperativeEventRequestPolicyProvider(private val servicesRegistry: ServicesRegistry) : () -> GetRequestPolicy {
    override fun invoke(): GetRequestPolicy {
        return ServiceProvider.provideOperativeEventRequestPolicy(servicesRegistry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository)
    }
}
