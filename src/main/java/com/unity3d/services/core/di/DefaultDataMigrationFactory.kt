/*
 * Supplies the DataStore migration for ac values by handing each call to
 * ServiceProvider.provideDefaultDataMigration.
 */
package com.unity3d.services.core.di

import androidx.datastore.core.DataMigration
import com.tradplus.ads.ac

internal object DefaultDataMigrationFactory : () -> DataMigration<ac> {
    override fun invoke(): DataMigration<ac> = ServiceProvider.provideDefaultDataMigration()
}
