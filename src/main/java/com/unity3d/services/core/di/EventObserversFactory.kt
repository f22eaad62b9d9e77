/*
 * Builds EventObservers by resolving the operative and diagnostic observers from the registry
 * under empty-name keys and passing them by position to its constructor, operative first.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.events.DiagnosticEventObserver
import com.unity3d.ads.core.domain.events.EventObservers
import com.unity3d.ads.core.domain.events.OperativeEventObserver

internal class EventObserversFactory(private val registry: ServicesRegistry) : () -> EventObservers {
    override fun invoke(): EventObservers = EventObservers(
        registry.resolveService(ServiceKey("", OperativeEventObserver::class)),
        registry.resolveService(ServiceKey("", DiagnosticEventObserver::class)),
    )
}
