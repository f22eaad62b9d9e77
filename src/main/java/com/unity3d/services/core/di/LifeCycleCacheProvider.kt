/*
 * Gets the LifecycleCache from ServiceProvider, with no registry dependencies.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.lifecycle.LifecycleCache

internal object LifeCycleCacheProvider : () -> LifecycleCache {
    override fun invoke(): LifecycleCache {
        return ServiceProvider.provideLifeCycleCache()
    }
}
