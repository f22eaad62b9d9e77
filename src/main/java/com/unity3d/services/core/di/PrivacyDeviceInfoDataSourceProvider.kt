/*
 * Builds the PrivacyDeviceInfoDataSource through ServiceProvider from the Android Context, which
 * is the only dependency it resolves from the registry.
 */
package com.unity3d.services.core.di

import android.content.Context
import com.unity3d.ads.core.data.datasource.PrivacyDeviceInfoDataSource

internal class PrivacyDeviceInfoDataSourceProvider(private val servicesRegistry: ServicesRegistry) : () -> PrivacyDeviceInfoDataSource {
    override fun invoke(): PrivacyDeviceInfoDataSource {
        return ServiceProvider.providePrivacyDeviceInfoDataSource(servicesRegistry.resolveService(ServiceKey("", Context::class)) as Context)
    }
}
