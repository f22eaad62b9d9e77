/*
 * Hands out a fresh AndroidAnalyticsDataSource on every invoke call; it needs nothing from the
 * registry, so it is a singleton object.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.AndroidAnalyticsDataSource
import com.unity3d.ads.core.data.datasource.AnalyticsDataSource

internal object AnalyticsDataSourceProvider : () -> AnalyticsDataSource {
    override fun invoke(): AnalyticsDataSource {
        return AndroidAnalyticsDataSource()
    }
}
