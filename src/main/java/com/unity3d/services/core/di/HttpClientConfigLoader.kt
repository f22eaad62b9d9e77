package com.unity3d.services.core.di

import com.unity3d.services.core.configuration.Configuration
import com.unity3d.services.core.domain.task.ConfigFileFromLocalStorage

// Reads the locally stored configuration; any failure yields null
internal suspend fun loadHttpClientConfig(configFileFromLocalStorage: ConfigFileFromLocalStorage): Configuration? = runCatching {
    // Two failure layers collapse here: both a thrown exception and a failed inner Result become
    // null.
    configFileFromLocalStorage.invoke(ConfigFileFromLocalStorage.Params())
}.getOrNull()?.getOrNull()
