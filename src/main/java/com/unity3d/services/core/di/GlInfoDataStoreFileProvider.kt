package com.unity3d.services.core.di

import android.content.Context
import androidx.datastore.dataStoreFile
import java.io.File

/**
 * DataStore file provider for local OpenGL ES info storage.
 */
internal class GlInfoDataStoreFileProvider(private val context: Context) : () -> File {
    /**
     * Renaming "glinfo.pb" leaves previously stored GL info in a file that is no longer read.
     */
    override fun invoke() = context.dataStoreFile("glinfo.pb")
}
