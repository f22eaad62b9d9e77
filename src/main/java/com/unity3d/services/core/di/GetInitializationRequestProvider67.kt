/*
 * Wires GetInitializationRequest from five collaborators: the universal-request builder,
 * GetClientInfo, and the session, device-info and legacy-consent repositories. Each one is looked
 * up in the registry by class and cast to its type. GetClientInfo and
 * GetUniversalRequestForPayLoad are also types that other providers in this package construct.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.LegacyUserConsentRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetClientInfo
import com.unity3d.ads.core.domain.GetInitializationRequest
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad

internal class GetInitializationRequestProvider67(private val registry: ServicesRegistry) : Function0<GetInitializationRequest> {
    override fun invoke(): GetInitializationRequest {
        // The arguments are positional and must follow the parameter order of
        // provideGetInitializationRequest.
        return ServiceProvider.provideGetInitializationRequest(
            registry.resolveService(ServiceKey("", GetUniversalRequestForPayLoad::class)) as GetUniversalRequestForPayLoad,
            registry.resolveService(ServiceKey("", GetClientInfo::class)) as GetClientInfo,
            registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
            registry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository,
            registry.resolveService(ServiceKey("", LegacyUserConsentRepository::class)) as LegacyUserConsentRepository
        )
    }
}
