/*
 * Builds an AlternativeFlowReader over the public JsonStorage, which it fetches from the registry
 * under a key named after the PUBLIC storage type.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.configuration.AlternativeFlowReader
import com.unity3d.services.core.device.StorageManager
import com.unity3d.services.core.misc.JsonStorage

internal class AlternativeFlowReaderProvider(private val servicesRegistry: ServicesRegistry) : () -> AlternativeFlowReader {
    override fun invoke(): AlternativeFlowReader {
        return AlternativeFlowReader(servicesRegistry.resolveService(ServiceKey(StorageManager.StorageType.PUBLIC.name, JsonStorage::class)) as JsonStorage)
    }
}
