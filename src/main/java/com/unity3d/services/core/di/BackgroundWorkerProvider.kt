/*
 * Creates a new BackgroundWorker on each invoke call, wrapping the Android Context resolved from
 * the registry.
 */
package com.unity3d.services.core.di

import android.content.Context
import com.unity3d.ads.core.domain.work.BackgroundWorker

internal class BackgroundWorkerProvider(private val servicesRegistry: ServicesRegistry) : () -> BackgroundWorker {
    override fun invoke(): BackgroundWorker {
        return BackgroundWorker(servicesRegistry.resolveService(ServiceKey("", Context::class)) as Context)
    }
}
