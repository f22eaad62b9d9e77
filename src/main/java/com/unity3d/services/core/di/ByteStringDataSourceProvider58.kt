/*
 * Supplies a ByteStringDataSource for the glinfo.pb DataStore: each call to invoke resolves that
 * named store from the registry and wraps it through ServiceProvider.
 */
package com.unity3d.services.core.di

import androidx.datastore.core.DataStore
import com.unity3d.ads.core.data.datasource.ByteStringDataSource

internal class ByteStringDataSourceProvider58(private val registry: ServicesRegistry) : Function0<ByteStringDataSource> {
    override fun invoke(): ByteStringDataSource {
        return ServiceProvider.provideByteStringDataSource(
            registry.resolveService(ServiceKey("glinfo.pb", DataStore::class))
        )
    }
}
