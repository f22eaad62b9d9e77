/*
 * Creates MediationRepository from the MediationDataSource resolved by class from the registry.
 * GetClientInfoProvider63 in this package takes a MediationRepository.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.MediationDataSource
import com.unity3d.ads.core.data.repository.MediationRepository

internal class MediationRepositoryProvider61(private val registry: ServicesRegistry) : Function0<MediationRepository> {
    override fun invoke(): MediationRepository {
        return ServiceProvider.provideMediationRepository(
            registry.resolveService(ServiceKey("", MediationDataSource::class)) as MediationDataSource
        )
    }
}
