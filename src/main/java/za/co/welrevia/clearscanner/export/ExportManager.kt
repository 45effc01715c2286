/*
 * Turns one scan into an exported file and a shareable URI. export runs on the IO dispatcher and
 * builds a file name from the title and the current time. It writes the file with the CSV builder
 * or with the OOXML or PDF exporter, then hands the file to the backup manager. Only after that
 * does it return a FileProvider URI in an ExportResult.
 */
package za.co.welrevia.clearscanner.export

import android.content.Context
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import za.co.welrevia.clearscanner.data.ScanEntity
import za.co.welrevia.clearscanner.util.BackupManager
import za.co.welrevia.clearscanner.util.DateFormats
import java.io.File

class ExportManager(
    private val context: Context,
    private val backupManager: BackupManager,
) {
    suspend fun export(scan: ScanEntity, format: ExportFormat): ExportResult = withContext(Dispatchers.IO) {
        // mkdirs does nothing when the folder already exists, and its result is ignored, so any
        // failure only shows when the file is written.
        val directory = File(context.filesDir, "exports").apply { mkdirs() }
        val displayName = "${scan.title.safeFileName()}_${DateFormats.file(System.currentTimeMillis())}.${format.extension}"
        val file = File(directory, displayName)
        when (format) {
            ExportFormat.CSV -> file.writeText(csv(scan), Charsets.UTF_8)
            ExportFormat.DOCX -> OoxmlExporter.writeDocx(file, scan, ExportBranding.logoPng(context))
            ExportFormat.XLSX -> OoxmlExporter.writeXlsx(file, scan, ExportBranding.logoPng(context))
            ExportFormat.PDF -> PdfExporter.write(file, scan, ExportBranding.logoBitmap(context))
        }
        backupManager.backupExport(file, format.mimeType)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        ExportResult(uri, format.mimeType, displayName)
    }

    /**
     * Writes a metadata block, a blank line, then one numbered row per text line. Empty text still
     * yields one empty line, so the row 1,"" appears.
     */
    internal fun csv(scan: ScanEntity): String = buildString {
        appendLine("Brand,${ExportBranding.BRAND_NAME.csvValue()}")
        appendLine("Company,${ExportBranding.COMPANY_NAME.csvValue()}")
        appendLine("Title,${scan.title.csvValue()}")
        appendLine("Scanned,${DateFormats.display(scan.createdAt).csvValue()}")
        appendLine()
        appendLine("Line,Extracted text")
        scan.extractedText.lines().forEachIndexed { index, line -> appendLine("${index + 1},${line.csvValue()}") }
    }

    /**
     * Every field is quoted and inner quotes are doubled, so commas stay inside one cell: a"b
     * becomes "a""b".
     */
    private fun String.csvValue(): String = "\"${replace("\"", "\"\"")}\""
    /**
     * Each run of other characters becomes one underscore, edge underscores are trimmed, and the
     * length is capped at 50. A title like !!! becomes _, trims to empty, and falls back to scan.
     */
    private fun String.safeFileName(): String = replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(50).ifBlank { "scan" }
}
