/*
 * Builds TriggerInitializeListener from the ISDKDispatchers resolved by class from the registry.
 * InitializeBoldSDKProvider66 takes a TriggerInitializeListener alongside the same dispatcher
 * type.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.TriggerInitializeListener
import com.unity3d.services.core.domain.ISDKDispatchers

internal class TriggerInitializeListenerProvider65(private val registry: ServicesRegistry) : Function0<TriggerInitializeListener> {
    override fun invoke(): TriggerInitializeListener {
        return ServiceProvider.provideTriggerInitializeListener(
            registry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers
        )
    }
}
