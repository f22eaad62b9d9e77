/*
 * Builds the SdkErrorHandler through ServiceProvider from four registry lookups: the
 * ISDKDispatchers, the AlternativeFlowReader, SendDiagnosticEvent and the SDKMetricsSender.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.configuration.AlternativeFlowReader
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.request.metrics.SDKMetricsSender
import com.tradplus.ads.SdkErrorHandler

internal class SdkErrorHandlerProvider(private val servicesRegistry: ServicesRegistry) : () -> SdkErrorHandler {
    override fun invoke(): SdkErrorHandler {
        // The arguments are resolved left to right, and a mistyped entry throws from its cast
        // before the handler is built.
        return ServiceProvider.provideSDKErrorHandler(servicesRegistry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers, servicesRegistry.resolveService(ServiceKey("", AlternativeFlowReader::class)) as AlternativeFlowReader, servicesRegistry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent, servicesRegistry.resolveService(ServiceKey("", SDKMetricsSender::class)) as SDKMetricsSender)
    }
}
