/*
 * Wraps the DataStore registered under "privacy.pb" in a ByteStringDataSource;
 * SessionRepositoryProvider resolves a ByteStringDataSource by that same name.
 */
package com.unity3d.services.core.di

import androidx.datastore.core.DataStore
import com.unity3d.ads.core.data.datasource.ByteStringDataSource

internal class PrivacyByteStringDataSourceProvider(private val servicesRegistry: ServicesRegistry) : () -> ByteStringDataSource {
    override fun invoke(): ByteStringDataSource {
        return ServiceProvider.provideByteStringDataSource(servicesRegistry.resolveService(ServiceKey("privacy.pb", DataStore::class)) as DataStore<*>)
    }
}
