/*
 * Builds a ByteStringDataSource over the DataStore registered under the name auid.pb by resolving
 * that store from the registry and passing it to ServiceProvider.
 */
package com.unity3d.services.core.di

import androidx.datastore.core.DataStore
import com.unity3d.ads.core.data.datasource.ByteStringDataSource

internal class ByteStringDataSourceProvider56(private val registry: ServicesRegistry) : Function0<ByteStringDataSource> {
    override fun invoke(): ByteStringDataSource {
        return ServiceProvider.provideByteStringDataSource(
            registry.resolveService(ServiceKey("auid.pb", DataStore::class))
        )
    }
}
