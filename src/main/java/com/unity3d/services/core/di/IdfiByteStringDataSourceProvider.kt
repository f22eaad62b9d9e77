/*
 * Wraps the DataStore registered under "idfi.pb" in a ByteStringDataSource;
 * StaticDeviceInfoDataSourceProvider looks up a ByteStringDataSource under that same name.
 */
package com.unity3d.services.core.di

import androidx.datastore.core.DataStore
import com.unity3d.ads.core.data.datasource.ByteStringDataSource

internal class IdfiByteStringDataSourceProvider(private val servicesRegistry: ServicesRegistry) : () -> ByteStringDataSource {
    override fun invoke(): ByteStringDataSource {
        return ServiceProvider.provideByteStringDataSource(servicesRegistry.resolveService(ServiceKey("idfi.pb", DataStore::class)) as DataStore<*>)
    }
}
