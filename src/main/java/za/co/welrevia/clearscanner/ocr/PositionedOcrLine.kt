/*
 * Holds an OCR line's text and box edges; height is clamped to 1 so flat or inverted boxes keep a
 * positive row tolerance.
 */
package za.co.welrevia.clearscanner.ocr

data class PositionedOcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val centerY: Float get() = (top + bottom) / 2f
    val height: Int get() = (bottom - top).coerceAtLeast(1)
}
