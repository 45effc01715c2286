/*
 * Backs up scans and exported files into a folder tree the user picks through the storage access
 * framework, under an APP_FOLDER subfolder. rememberFolder and clearFolder keep the tree URI in
 * shared preferences and in a StateFlow, and both backup methods read it from there. backupScan
 * and backupExport run on the IO dispatcher and find or create APP_FOLDER and then a Scans or
 * Exports subfolder. Files with the same name are overwritten. The methods return false when that
 * folder chain can't be resolved, and return true even when a copy was quietly skipped.
 */
package za.co.welrevia.clearscanner.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import za.co.welrevia.clearscanner.data.ScanEntity
import java.io.File

class BackupManager(private val context: Context) {
    private val preferences = context.getSharedPreferences("backup", Context.MODE_PRIVATE)
    /**
     * Seeded from preferences so a chosen folder survives restarts; null means no folder has been
     * picked.
     */
    private val _folderUri = MutableStateFlow(preferences.getString(KEY_FOLDER_URI, null))
    val folderUri: StateFlow<String?> = _folderUri.asStateFlow()

    fun rememberFolder(uri: Uri) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Runs before anything is stored, so a URI whose grant can't be persisted throws here and
        // is never saved.
        context.contentResolver.takePersistableUriPermission(uri, flags)
        preferences.edit().putString(KEY_FOLDER_URI, uri.toString()).apply()
        _folderUri.value = uri.toString()
    }

    fun clearFolder() {
        // runCatching lets the preference still be cleared when the grant was already revoked or
        // never held.
        _folderUri.value?.let { value ->
            runCatching {
                context.contentResolver.releasePersistableUriPermission(
                    Uri.parse(value),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
        }
        preferences.edit().remove(KEY_FOLDER_URI).apply()
        _folderUri.value = null
    }

    suspend fun backupScan(scan: ScanEntity): Boolean = withContext(Dispatchers.IO) {
        val root = appFolder() ?: return@withContext false
        val scansFolder = directory(root, "Scans") ?: return@withContext false
        // Image and text share this base name, e.g. title "My Receipt #1" with id "3f2a9c1e-…"
        // gives "My_Receipt_1_3f2a9c1e".
        val baseName = "${scan.title.safeFileName()}_${scan.id.take(8)}"
        copyFile(
            source = File(scan.imagePath),
            targetFolder = scansFolder,
            targetName = "$baseName.jpg",
            mimeType = "image/jpeg"
        )
        // A header block, then a blank line, then the OCR text with no trailing newline.
        val metadata = buildString {
            appendLine(APP_FOLDER)
            appendLine("Title: ${scan.title}")
            appendLine("Scanned: ${DateFormats.display(scan.createdAt)}")
            appendLine("Enhancement: ${scan.enhancement}")
            appendLine()
            append(scan.extractedText)
        }
        writeBytes(
            targetFolder = scansFolder,
            targetName = "$baseName.txt",
            mimeType = "text/plain",
            bytes = metadata.toByteArray()
        )
        true
    }

    /**
     * Keeps the export's own file name, so a later export with the same name replaces the earlier
     * backup.
     */
    suspend fun backupExport(file: File, mimeType: String): Boolean = withContext(Dispatchers.IO) {
        val root = appFolder() ?: return@withContext false
        val exports = directory(root, "Exports") ?: return@withContext false
        copyFile(file, exports, file.name, mimeType)
        true
    }

    private fun appFolder(): DocumentFile? {
        val value = _folderUri.value ?: return null
        // Null here when the stored string can't be opened as a tree, and backups then report
        // false.
        val tree = DocumentFile.fromTreeUri(context, Uri.parse(value)) ?: return null
        // Reuses an existing child with that display name, so backups don't create a fresh app
        // folder each time.
        return tree.findFile(APP_FOLDER) ?: tree.createDirectory(APP_FOLDER)
    }

    private fun directory(root: DocumentFile, name: String): DocumentFile? =
        root.findFile(name) ?: root.createDirectory(name)

    private fun copyFile(source: File, targetFolder: DocumentFile, targetName: String, mimeType: String) {
        if (!source.exists()) return
        // Looking the name up first makes repeated backups of one scan overwrite instead of piling
        // up copies; a missing source image simply skips the copy.
        val target = targetFolder.findFile(targetName) ?: targetFolder.createFile(mimeType, targetName) ?: return
        // "wt" truncates an existing backup before it is overwritten
        context.contentResolver.openOutputStream(target.uri, "wt")?.use { output ->
            source.inputStream().buffered().use { input -> input.copyTo(output) }
        }
    }

    /**
     * Same find-or-create as copyFile, but writes in-memory bytes, so there is no source check.
     */
    private fun writeBytes(targetFolder: DocumentFile, targetName: String, mimeType: String, bytes: ByteArray) {
        val target = targetFolder.findFile(targetName) ?: targetFolder.createFile(mimeType, targetName) ?: return
        context.contentResolver.openOutputStream(target.uri, "wt")?.use { output ->
            output.write(bytes)
        }
    }

    /**
     * Runs of disallowed characters collapse to one "_", edges are trimmed and length is capped at
     * 50; a title like "  " ends up empty and falls back to "scan".
     */
    private fun String.safeFileName(): String =
        replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(50).ifBlank { "scan" }

    private companion object {
        const val KEY_FOLDER_URI = "folder_uri"
        const val APP_FOLDER = "Northwind ClearScanner"
    }
}
