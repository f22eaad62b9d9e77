/*
 * Wraps the DataStore registered under "gateway_cache.pb" in a ByteStringDataSource via
 * ServiceProvider; the cast to DataStore<*> checks only that the object is a DataStore, not its
 * element type.
 */
package com.unity3d.services.core.di

import androidx.datastore.core.DataStore
import com.unity3d.ads.core.data.datasource.ByteStringDataSource

internal class GatewayCacheByteStringDataSourceProvider(private val servicesRegistry: ServicesRegistry) : () -> ByteStringDataSource {
    override fun invoke(): ByteStringDataSource {
        return ServiceProvider.provideByteStringDataSource(servicesRegistry.resolveService(ServiceKey("gateway_cache.pb", DataStore::class)) as DataStore<*>)
    }
}
