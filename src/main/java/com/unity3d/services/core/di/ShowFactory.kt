/*
 * Creates the Show use case via ServiceProvider from the AdRepository and the GameServerIdReader.
 * LegacyShowUseCaseFactory resolves Show from the registry as one of its dependencies.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.configuration.GameServerIdReader
import com.unity3d.ads.core.data.repository.AdRepository
import com.unity3d.ads.core.domain.Show

internal class ShowFactory(private val registry: ServicesRegistry) : () -> Show {
    override fun invoke(): Show = ServiceProvider.provideShow(
        registry.resolveService(ServiceKey("", AdRepository::class)),
        registry.resolveService(ServiceKey("", GameServerIdReader::class)),
    )
}
