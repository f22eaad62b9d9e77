/*
 * Suspends while ServiceProvider.buildNetworkClient builds the HttpClient from the Context and
 * dispatchers, so callers must run it inside a coroutine.
 */
package com.unity3d.services.core.di

import android.content.Context
import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.network.core.HttpClient

internal suspend fun buildHttpClient(context: Context, dispatchers: ISDKDispatchers): HttpClient = ServiceProvider.buildNetworkClient(context, dispatchers)
