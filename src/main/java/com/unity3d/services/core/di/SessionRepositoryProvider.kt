/*
 * Builds the SessionRepository from three ByteStringDataSource entries, keyed "gateway_cache.pb",
 * "privacy.pb" and "privacy_fsm.pb", plus the NativeConfiguration, all resolved from the registry.
 */
package com.unity3d.services.core.di

import com.tradplus.ads.NativeConfiguration
import com.unity3d.ads.core.data.datasource.ByteStringDataSource
import com.unity3d.ads.core.data.repository.SessionRepository

internal class SessionRepositoryProvider(private val servicesRegistry: ServicesRegistry) : () -> SessionRepository {
    override fun invoke(): SessionRepository {
        // The three data sources share one type, so only their names tell them apart; passing them
        // in another order would still compile but would swap what each parameter receives.
        return ServiceProvider.provideSessionRepository(servicesRegistry.resolveService(ServiceKey("gateway_cache.pb", ByteStringDataSource::class)) as ByteStringDataSource, servicesRegistry.resolveService(ServiceKey("privacy.pb", ByteStringDataSource::class)) as ByteStringDataSource, servicesRegistry.resolveService(ServiceKey("privacy_fsm.pb", ByteStringDataSource::class)) as ByteStringDataSource, servicesRegistry.resolveService(ServiceKey("", NativeConfiguration::class)) as NativeConfiguration)
    }
}
