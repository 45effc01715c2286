/*
 * Lists the export formats, each carrying the extension, MIME type and label used for naming,
 * sharing and display.
 */
package za.co.welrevia.clearscanner.export

enum class ExportFormat(val extension: String, val mimeType: String, val label: String) {
    XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Excel"),
    DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "Word"),
    PDF("pdf", "application/pdf", "PDF"),
    CSV("csv", "text/csv", "CSV"),
}
