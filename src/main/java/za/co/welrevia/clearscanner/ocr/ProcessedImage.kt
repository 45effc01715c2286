/*
 * Pairs a processed image's file with its Uri so both travel together.
 */
package za.co.welrevia.clearscanner.ocr

import android.net.Uri
import java.io.File

data class ProcessedImage(
    val file: File,
    val uri: Uri,
)
