/*
 * Obtains the default NativeConfiguration from ServiceProvider without consulting the registry.
 */
package com.unity3d.services.core.di

import com.tradplus.ads.NativeConfiguration

internal object DefaultNativeConfigurationProvider : () -> NativeConfiguration {
    override fun invoke(): NativeConfiguration {
        return ServiceProvider.provideDefaultNativeConfiguration()
    }
}
