/*
 * Provides a DataMigration typed on ac, which ServiceProvider builds from the Android Context that
 * invoke resolves from the registry.
 */
package com.unity3d.services.core.di

import android.content.Context
import androidx.datastore.core.DataMigration
import com.tradplus.ads.ac

internal class IdfiDataMigrationProvider7(private val registry: ServicesRegistry) : Function0<DataMigration<ac>> {
    override fun invoke(): DataMigration<ac> {
        return ServiceProvider.provideIdfiDataMigration(
            registry.resolveService(ServiceKey("", Context::class)) as Context
        )
    }
}
