/*
 * Supplies a ByteStringDataSource backed by the DataStore registered as privacy_fsm.pb, and passes
 * the resolved store to ServiceProvider without the type cast the other providers use.
 */
package com.unity3d.services.core.di

import androidx.datastore.core.DataStore
import com.unity3d.ads.core.data.datasource.ByteStringDataSource

internal class ByteStringDataSourceProvider57(private val registry: ServicesRegistry) : Function0<ByteStringDataSource> {
    override fun invoke(): ByteStringDataSource {
        return ServiceProvider.provideByteStringDataSource(
            registry.resolveService(ServiceKey("privacy_fsm.pb", DataStore::class))
        )
    }
}
