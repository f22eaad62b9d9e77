/*
 * Constructs HandleAndroidInvocationsUseCase from nine collaborators resolved from the registry:
 * ad player context, operative event API, refresh, URL opening, session, device info, campaign
 * state, privacy updates and diagnostic events. ServiceProvider then combines them into the use
 * case.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.CampaignStateRepository
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetAndroidAdPlayerContext
import com.unity3d.ads.core.domain.HandleAndroidInvocationsUseCase
import com.unity3d.ads.core.domain.HandleOpenUrl
import com.unity3d.ads.core.domain.Refresh
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.SendPrivacyUpdateRequest
import com.unity3d.ads.core.domain.events.GetOperativeEventApi

/**
 * Keeps the registry it resolves from on every invoke.
 */
internal class HandleAndroidInvocationsUseCaseProvider62(private val registry: ServicesRegistry) : Function0<HandleAndroidInvocationsUseCase> {
    override fun invoke(): HandleAndroidInvocationsUseCase {
        // The factory called is provideGetAndroidExposureUseCase, and its result is returned as
        // HandleAndroidInvocationsUseCase, so any rename must keep that pairing. The arguments are
        // positional, and each cast throws ClassCastException if the registry holds another type
        // under that key.
        return ServiceProvider.provideGetAndroidExposureUseCase(
            registry.resolveService(ServiceKey("", GetAndroidAdPlayerContext::class)) as GetAndroidAdPlayerContext,
            registry.resolveService(ServiceKey("", GetOperativeEventApi::class)) as GetOperativeEventApi,
            registry.resolveService(ServiceKey("", Refresh::class)) as Refresh,
            registry.resolveService(ServiceKey("", HandleOpenUrl::class)) as HandleOpenUrl,
            registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
            registry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository,
            registry.resolveService(ServiceKey("", CampaignStateRepository::class)) as CampaignStateRepository,
            registry.resolveService(ServiceKey("", SendPrivacyUpdateRequest::class)) as SendPrivacyUpdateRequest,
            registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent
        )
    }
}
