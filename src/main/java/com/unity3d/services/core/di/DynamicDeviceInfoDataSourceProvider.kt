/*
 * Assembles the DynamicDeviceInfoDataSource through ServiceProvider from two registry lookups, the
 * Context and the LifecycleCache, and both must be resolvable when invoke runs.
 */
package com.unity3d.services.core.di

import android.content.Context
import com.unity3d.ads.core.data.datasource.DynamicDeviceInfoDataSource
import com.unity3d.services.core.lifecycle.LifecycleCache

internal class DynamicDeviceInfoDataSourceProvider(private val servicesRegistry: ServicesRegistry) : () -> DynamicDeviceInfoDataSource {
    override fun invoke(): DynamicDeviceInfoDataSource {
        return ServiceProvider.provideDynamicDeviceInfoDataSource(servicesRegistry.resolveService(ServiceKey("", Context::class)) as Context, servicesRegistry.resolveService(ServiceKey("", LifecycleCache::class)) as LifecycleCache)
    }
}
