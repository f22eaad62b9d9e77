/*
 * Builds the StaticDeviceInfoDataSource via ServiceProvider from the Context, three
 * ByteStringDataSource entries keyed "idfi.pb", "auid.pb" and "glinfo.pb", and the
 * AnalyticsDataSource.
 */
package com.unity3d.services.core.di

import android.content.Context
import com.unity3d.ads.core.data.datasource.AnalyticsDataSource
import com.unity3d.ads.core.data.datasource.ByteStringDataSource
import com.unity3d.ads.core.data.datasource.StaticDeviceInfoDataSource

internal class StaticDeviceInfoDataSourceProvider(private val servicesRegistry: ServicesRegistry) : () -> StaticDeviceInfoDataSource {
    override fun invoke(): StaticDeviceInfoDataSource {
        // The three byte-string sources differ only by name, so their position in the argument
        // list is all that binds each one to its parameter; reordering them still compiles but
        // mixes up the stores each parameter reads.
        return ServiceProvider.provideStaticDeviceInfoDataSource(servicesRegistry.resolveService(ServiceKey("", Context::class)) as Context, servicesRegistry.resolveService(ServiceKey("idfi.pb", ByteStringDataSource::class)) as ByteStringDataSource, servicesRegistry.resolveService(ServiceKey("auid.pb", ByteStringDataSource::class)) as ByteStringDataSource, servicesRegistry.resolveService(ServiceKey("glinfo.pb", ByteStringDataSource::class)) as ByteStringDataSource, servicesRegistry.resolveService(ServiceKey("", AnalyticsDataSource::class)) as AnalyticsDataSource)
    }
}
