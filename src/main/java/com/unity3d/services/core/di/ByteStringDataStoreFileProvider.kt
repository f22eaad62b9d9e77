/*
 * Resolves a DataStore file whose name is given at construction, so one class can serve any file
 * name.
 */
package com.unity3d.services.core.di

import android.content.Context
import androidx.datastore.dataStoreFile
import java.io.File

internal class ByteStringDataStoreFileProvider(private val context: Context, private val dataStoreFile: String) : () -> File {
    override fun invoke() = context.dataStoreFile(dataStoreFile)
}
