package za.co.welrevia.clearscanner.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import za.co.welrevia.clearscanner.util.FileManager

/** Turns a source image into the scan's JPEG: rotate, then trim, then enhance. */
class ImagePreprocessor(private val context: Context, private val fileManager: FileManager) {

    suspend fun process(source: Uri, enhancement: ImageEnhancement, id: String, crop: CropSettings): ProcessedImage =
        withContext(Dispatchers.IO) {
            val decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, source)) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
            val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(crop.rotationDegrees.toFloat()) }, true)
            // The trims are fractions of the rotated image, as the editor draws them over it.
            val left = (crop.left * rotated.width).toInt()
            val top = (crop.top * rotated.height).toInt()
            val width = (rotated.width - left - (crop.right * rotated.width).toInt()).coerceAtLeast(1)
            val height = (rotated.height - top - (crop.bottom * rotated.height).toInt()).coerceAtLeast(1)
            val cropped = Bitmap.createBitmap(rotated, left, top, width, height)
            val output = if (enhancement == ImageEnhancement.DOCUMENT) document(cropped) else cropped
            val file = fileManager.createScanFile(id)
            file.outputStream().buffered().use { output.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            ProcessedImage(file, fileManager.contentUri(file))
        }

    /**
     * Greyscale, then brightness is stretched so the darkest 0.1% turns black and the lightest 5%, the
     * paper, turns white; ink often covers less than 1% of a page, so no wider share is taken as dark.
     */
    private fun document(bitmap: Bitmap): Bitmap {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val grey = IntArray(pixels.size) { (Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114) / 1000 }
        val histogram = IntArray(256).also { counts -> grey.forEach { counts[it]++ } }
        val dark = percentile(histogram, pixels.size / 1000)
        val light = percentile(histogram, pixels.size * 95 / 100)
        val range = (light - dark).coerceAtLeast(1)
        for (i in pixels.indices) {
            val value = ((grey[i] - dark) * 255 / range).coerceIn(0, 255)
            pixels[i] = Color.rgb(value, value, value)
        }
        return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    }

    private fun percentile(histogram: IntArray, count: Int): Int {
        var seen = 0
        histogram.forEachIndexed { value, n -> seen += n; if (seen > count) return value }
        return 255
    }
}
