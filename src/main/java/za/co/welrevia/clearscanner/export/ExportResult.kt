/*
 * Holds an export's content URI, MIME type and file name.
 */
package za.co.welrevia.clearscanner.export

import android.net.Uri

data class ExportResult(val uri: Uri, val mimeType: String, val displayName: String)
