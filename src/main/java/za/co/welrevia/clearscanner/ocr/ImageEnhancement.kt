package za.co.welrevia.clearscanner.ocr

enum class ImageEnhancement(val label: String) {
    /** Crop and rotation only. */
    ORIGINAL("Original"),

    /** Greyscale with the contrast stretched, so paper goes light and ink dark. */
    DOCUMENT("Document"),
}
