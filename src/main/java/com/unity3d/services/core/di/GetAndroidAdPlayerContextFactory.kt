/*
 * Constructs GetAndroidAdPlayerContext directly, without ServiceProvider, from the device info and
 * session repositories resolved from the registry. The arguments are positional, device info
 * first, so their order must match the constructor.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetAndroidAdPlayerContext

internal class GetAndroidAdPlayerContextFactory(private val registry: ServicesRegistry) : () -> GetAndroidAdPlayerContext {
    override fun invoke(): GetAndroidAdPlayerContext = GetAndroidAdPlayerContext(
        registry.resolveService(ServiceKey("", DeviceInfoRepository::class)),
        registry.resolveService(ServiceKey("", SessionRepository::class)),
    )
}
