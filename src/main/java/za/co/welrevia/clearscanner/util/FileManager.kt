/*
 * Creates app-private image files and exposes them as content URIs through a FileProvider at
 * "<package>.files". Camera captures go into the cache; scans live under filesDir/scans, named by
 * id.
 */
package za.co.welrevia.clearscanner.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

class FileManager(private val context: Context) {
    private val authority = "${context.packageName}.files"

    fun createCameraUri(): Uri {
        val folder = File(context.cacheDir, "camera").apply { mkdirs() }
        // The file is created up front so the URI points at an existing file.
        val file = File(folder, "camera_${System.currentTimeMillis()}.jpg").apply { createNewFile() }
        return FileProvider.getUriForFile(context, authority, file)
    }

    /**
     * Only builds the path, without creating the file; the same id always maps to the same file.
     */
    fun createScanFile(id: String = UUID.randomUUID().toString()): File {
        val folder = File(context.filesDir, "scans").apply { mkdirs() }
        return File(folder, "$id.jpg")
    }

    fun contentUri(file: File): Uri = FileProvider.getUriForFile(context, authority, file)
}
