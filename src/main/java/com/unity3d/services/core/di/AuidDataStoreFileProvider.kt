/*
 * Resolves the DataStore file auid.pb under the app's datastore directory each time it is invoked.
 */
package com.unity3d.services.core.di

import android.content.Context
import androidx.datastore.dataStoreFile
import java.io.File

internal class AuidDataStoreFileProvider(private val context: Context) : () -> File {
    override fun invoke() = context.dataStoreFile("auid.pb")
}
