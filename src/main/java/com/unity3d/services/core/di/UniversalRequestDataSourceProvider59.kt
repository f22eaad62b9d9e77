/*
 * Supplies a UniversalRequestDataSource over the DataStore registered as universal_request.pb, and
 * passes the resolved store to ServiceProvider without a cast, as the ByteStringDataSource
 * providers also do.
 */
package com.unity3d.services.core.di

import androidx.datastore.core.DataStore
import com.unity3d.ads.core.data.datasource.UniversalRequestDataSource

internal class UniversalRequestDataSourceProvider59(private val registry: ServicesRegistry) : Function0<UniversalRequestDataSource> {
    override fun invoke(): UniversalRequestDataSource {
        return ServiceProvider.provideUniversalRequestDataSource(
            registry.resolveService(ServiceKey("universal_request.pb", DataStore::class))
        )
    }
}
