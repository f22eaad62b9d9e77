/*
 * Builds the MediationDataSource via ServiceProvider over the public JsonStorage, resolved under
 * the PUBLIC storage type name, which is the key shared with the flow and game-server-id readers.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.MediationDataSource
import com.unity3d.services.core.device.StorageManager
import com.unity3d.services.core.misc.JsonStorage

internal class MediationDataSourceProvider(private val servicesRegistry: ServicesRegistry) : () -> MediationDataSource {
    override fun invoke(): MediationDataSource {
        return ServiceProvider.provideMediationDataSource(servicesRegistry.resolveService(ServiceKey(StorageManager.StorageType.PUBLIC.name, JsonStorage::class)) as JsonStorage)
    }
}
