/*
 * Creates SendWebViewClientErrorDiagnostics via ServiceProvider from the ISDKDispatchers and the
 * SendDiagnosticEvent use case, both resolved from the registry. GetWebViewContainerUseCaseFactory
 * in turn resolves this type as one of its inputs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.SendWebViewClientErrorDiagnostics
import com.unity3d.services.core.domain.ISDKDispatchers

internal class SendWebViewClientErrorDiagnosticsFactory(private val registry: ServicesRegistry) : () -> SendWebViewClientErrorDiagnostics {
    override fun invoke(): SendWebViewClientErrorDiagnostics = ServiceProvider.provideSendWebViewClientErrorDiagnostics(
        registry.resolveService(ServiceKey("", ISDKDispatchers::class)),
        registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)),
    )
}
