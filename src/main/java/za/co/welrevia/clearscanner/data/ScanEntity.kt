package za.co.welrevia.clearscanner.data

/**
 * One saved scan: the processed image on local storage, its edited OCR text and the name of the
 * ImageEnhancement it was processed with.
 */
data class ScanEntity(
    val id: String,
    val title: String,
    val extractedText: String,
    val imagePath: String,
    val enhancement: String,
    val createdAt: Long,
    val updatedAt: Long,
)
