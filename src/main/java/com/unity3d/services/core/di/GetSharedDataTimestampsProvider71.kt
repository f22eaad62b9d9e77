/*
 * Supplies GetSharedDataTimestamps, which has no dependencies, so this provider is a Kotlin object
 * that takes no registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetSharedDataTimestamps

internal object GetSharedDataTimestampsProvider71 : Function0<GetSharedDataTimestamps> {
    override fun invoke(): GetSharedDataTimestamps {
        return ServiceProvider.provideGetSharedDataTimestamps()
    }
}
