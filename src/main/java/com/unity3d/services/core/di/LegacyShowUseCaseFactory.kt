/*
 * Assembles the LegacyShowUseCase through ServiceProvider from six registry entries. They are the
 * dispatchers, the Show use case, the ad repository, the diagnostic event sender, the operative
 * event API getter and the session repository.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.AdRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.LegacyShowUseCase
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.Show
import com.unity3d.ads.core.domain.events.GetOperativeEventApi
import com.unity3d.services.core.domain.ISDKDispatchers

internal class LegacyShowUseCaseFactory(private val registry: ServicesRegistry) : () -> LegacyShowUseCase {
    /**
     * These arguments are positional, unlike the named ones in DiagnosticEventObserverFactory, so
     * their order must follow the parameter list of provideLegacyShowUseCase.
     */
    override fun invoke(): LegacyShowUseCase = ServiceProvider.provideLegacyShowUseCase(
        registry.resolveService(ServiceKey("", ISDKDispatchers::class)),
        registry.resolveService(ServiceKey("", Show::class)),
        registry.resolveService(ServiceKey("", AdRepository::class)),
        registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)),
        registry.resolveService(ServiceKey("", GetOperativeEventApi::class)),
        registry.resolveService(ServiceKey("", SessionRepository::class)),
    )
}
