/*
 * Constructs a new GameServerIdReader on each invoke call over the JsonStorage registered under
 * the PUBLIC storage type name, the same key AlternativeFlowReaderProvider reads.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.configuration.GameServerIdReader
import com.unity3d.services.core.device.StorageManager
import com.unity3d.services.core.misc.JsonStorage

internal class GameServerIdReaderProvider(private val servicesRegistry: ServicesRegistry) : () -> GameServerIdReader {
    override fun invoke(): GameServerIdReader {
        return GameServerIdReader(servicesRegistry.resolveService(ServiceKey(StorageManager.StorageType.PUBLIC.name, JsonStorage::class)) as JsonStorage)
    }
}
