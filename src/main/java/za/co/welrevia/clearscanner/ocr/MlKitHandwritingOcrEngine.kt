/*
 * Decodes the image into a bitmap, cuts it into full-width horizontal strips that overlap, and
 * runs ML Kit text recognition on each strip in turn. Each recognised line is shifted into
 * whole-image coordinates and kept only if its vertical centre lies in the band that strip owns,
 * so a line in an overlap is counted once. The kept lines go to arrangeOcrLines; if that gives
 * blank text, the raw text of each strip is joined by newlines instead.
 */
package za.co.welrevia.clearscanner.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class MlKitHandwritingOcrEngine(private val context: Context) : OcrEngine {

    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    override suspend fun recognize(imageUri: Uri): String {
        val source = ImageDecoder.createSource(context.contentResolver, imageUri)
        // The software allocator keeps the pixels readable by the CPU for cropping and for
        // recognition.
        val bitmap = ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        try {
            // For example, a 1200×5000 image gives strips 1200 tall, since the height is the width
            // but never below 900 and never above the image height.
            val tileHeight = minOf(
                bitmap.height,
                maxOf(bitmap.width, MIN_TILE_HEIGHT)
            )
            // Capping the overlap at a sixth of the strip height makes each new strip start lower
            // than the last, so the loop always moves down.
            val overlap = minOf(TILE_OVERLAP, tileHeight / 6)
            val lines = mutableListOf<PositionedOcrLine>()
            val fallback = mutableListOf<String>()
            var tileTop = 0

            while (tileTop < bitmap.height) {
                val tileBottom = minOf(bitmap.height, tileTop + tileHeight)
                val tile = if (tileTop == 0 && tileBottom == bitmap.height) {
                    bitmap
                } else {
                    Bitmap.createBitmap(bitmap, 0, tileTop, bitmap.width, tileBottom - tileTop)
                }
                try {
                    val result = recognizer.process(InputImage.fromBitmap(tile, 0)).await()
                    fallback += result.text.trim()
                    // Each tile keeps only the lines whose vertical centre lies in its own half of the overlaps
                    val ownerTop = if (tileTop == 0) tileTop else tileTop + overlap / 2
                    // With strips 0–1200 and 1080–2280 and an overlap of 120, the first owns
                    // centres below 1140 and the second owns 1140 up to 2220, so the bands meet
                    // without any gap.
                    val ownerBottom = if (tileBottom == bitmap.height) {
                        tileBottom
                    } else {
                        tileBottom - overlap / 2
                    }
                    result.textBlocks.forEach { block ->
                        block.lines.forEach { line ->
                            val box = line.boundingBox ?: return@forEach
                            val centerY = tileTop + (box.top + box.bottom) / 2
                            val text = line.text.trim()
                            if (text.isBlank() || centerY < ownerTop || centerY >= ownerBottom) {
                                return@forEach
                            }
                            lines += PositionedOcrLine(
                                text = text,
                                left = box.left,
                                top = tileTop + box.top,
                                right = box.right,
                                bottom = tileTop + box.bottom
                            )
                        }
                    }
                } finally {
                    if (tile !== bitmap) tile.recycle()
                }
                // Stopping at the last strip avoids stepping back by the overlap and scanning the
                // bottom again.
                if (tileBottom == bitmap.height) break
                tileTop = tileBottom - overlap
            }

            val positioned = arrangeOcrLines(lines)
            return if (positioned.isNotBlank()) positioned else fallback
                .filter { it.isNotBlank() }
                .joinToString("\n")
        } finally {
            bitmap.recycle()
        }
    }

    private companion object {
        const val MIN_TILE_HEIGHT = 900
        const val TILE_OVERLAP = 120
    }
}

private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { result ->
        if (continuation.isActive) continuation.resume(result)
    }
    addOnFailureListener { exception ->
        if (continuation.isActive) continuation.resumeWithException(exception)
    }
    // A cancelled task cancels the coroutine, so the caller gets a CancellationException.
    addOnCanceledListener {
        continuation.cancel()
    }
}
