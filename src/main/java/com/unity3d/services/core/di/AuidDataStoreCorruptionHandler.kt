/*
 * Maps a DataStore CorruptionException to a fresh value built around an empty ByteString, ignoring
 * the exception's details.
 */
package com.unity3d.services.core.di

import androidx.datastore.core.CorruptionException
import com.google.protobuf.ByteString
import com.tradplus.ads.ac

internal object AuidDataStoreCorruptionHandler : (CorruptionException) -> ac {
    override fun invoke(it: CorruptionException): ac = ac.d()
        .a(ByteString.empty())
        .build()
}
