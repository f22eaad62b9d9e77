/*
 * Assembles the DeviceInfoRepository from three device-info sources (static, dynamic and privacy),
 * each fetched by class from the shared registry and cast to that type before ServiceProvider
 * combines them.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.DynamicDeviceInfoDataSource
import com.unity3d.ads.core.data.datasource.PrivacyDeviceInfoDataSource
import com.unity3d.ads.core.data.datasource.StaticDeviceInfoDataSource
import com.unity3d.ads.core.data.repository.DeviceInfoRepository

internal class DeviceInfoRepositoryProvider60(private val registry: ServicesRegistry) : Function0<DeviceInfoRepository> {
    override fun invoke(): DeviceInfoRepository {
        // The arguments are positional, so their order must match provideDeviceInfoRepository, and
        // a registry entry of another type fails its cast with ClassCastException.
        return ServiceProvider.provideDeviceInfoRepository(
            registry.resolveService(ServiceKey("", StaticDeviceInfoDataSource::class)) as StaticDeviceInfoDataSource,
            registry.resolveService(ServiceKey("", DynamicDeviceInfoDataSource::class)) as DynamicDeviceInfoDataSource,
            registry.resolveService(ServiceKey("", PrivacyDeviceInfoDataSource::class)) as PrivacyDeviceInfoDataSource
        )
    }
}
