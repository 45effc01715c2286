package za.co.welrevia.clearscanner.ocr

/**
 * Fractions trimmed from each edge of the image after it is turned by rotationDegrees (0, 90, 180
 * or 270), as the crop editor draws them. Serializable so the editor can keep it across activity
 * recreation.
 */
data class CropSettings(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f,
    val rotationDegrees: Int = 0,
) : java.io.Serializable
