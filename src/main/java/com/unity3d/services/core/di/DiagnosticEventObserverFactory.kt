/*
 * Builds a DiagnosticEventObserver by resolving its six collaborators from the ServicesRegistry
 * and passing them to ServiceProvider.provideDiagnosticEventObserver. The collaborators are the
 * payload request builder, the diagnostic batch request builder, the dispatchers, the diagnostic
 * event repository, the universal request data source and the background worker. Each call to
 * invoke resolves them again rather than caching them in the factory.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.UniversalRequestDataSource
import com.unity3d.ads.core.data.repository.DiagnosticEventRepository
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad
import com.unity3d.ads.core.domain.events.DiagnosticEventObserver
import com.unity3d.ads.core.domain.events.GetDiagnosticEventBatchRequest
import com.unity3d.ads.core.domain.work.BackgroundWorker
import com.unity3d.services.core.domain.ISDKDispatchers

internal class DiagnosticEventObserverFactory(private val registry: ServicesRegistry) : () -> DiagnosticEventObserver {
    /**
     * Named arguments bind each resolved dependency to its parameter whatever the order. Every key
     * pairs an empty name with the class, as do most lookups in these factories.
     */
    override fun invoke(): DiagnosticEventObserver = ServiceProvider.provideDiagnosticEventObserver(
        getUniversalRequestForPayLoad = registry.resolveService(ServiceKey("", GetUniversalRequestForPayLoad::class)),
        getDiagnosticEventBatchRequest = registry.resolveService(ServiceKey("", GetDiagnosticEventBatchRequest::class)),
        dispatchers = registry.resolveService(ServiceKey("", ISDKDispatchers::class)),
        diagnosticEventRepository = registry.resolveService(ServiceKey("", DiagnosticEventRepository::class)),
        universalRequestDataSource = registry.resolveService(ServiceKey("", UniversalRequestDataSource::class)),
        backgroundWorker = registry.resolveService(ServiceKey("", BackgroundWorker::class)),
    )
}
