package za.co.welrevia.clearscanner.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import za.co.welrevia.clearscanner.resetFileProvider
import za.co.welrevia.clearscanner.util.FileManager

@RunWith(AndroidJUnit4::class)
class ImagePreprocessorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A 400x200 grey page with a red block over its top-left 100x50, processed as [crop] and [enhancement]. */
    private fun process(enhancement: ImageEnhancement, crop: CropSettings): Bitmap {
        resetFileProvider()
        val files = FileManager(context)
        val page = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 200, 200)) }
        Canvas(page).drawRect(0f, 0f, 100f, 50f, Paint().apply { color = Color.RED })
        val source = files.createCameraUri()
        context.contentResolver.openOutputStream(source)!!.use { page.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val output = runBlocking { ImagePreprocessor(context, files).process(source, enhancement, "scan", crop) }
        return BitmapFactory.decodeFile(output.file.path)
    }

    private fun Bitmap.rgb(x: Int, y: Int) = getPixel(x, y).let { listOf(Color.red(it), Color.green(it), Color.blue(it)) }

    /** Turned right, the block is at the top right of a 200x400 image; trims are then taken from that image, as the editor's box shows. */
    @Test fun rotatesThenTrims() {
        val image = process(ImageEnhancement.ORIGINAL, CropSettings(left = 0.5f, bottom = 0.25f, rotationDegrees = 90))
        assertEquals(100 to 300, image.width to image.height)
        val (red, green) = image.rgb(75, 40)
        assertTrue(red > 200 && green < 60)
        listOf(image.rgb(25, 40), image.rgb(75, 150)).forEach { assertTrue(it.toString(), it.all { channel -> channel in 180..220 }) }
    }

    @Test fun documentTurnsPaperWhiteAndInkBlack() {
        val image = process(ImageEnhancement.DOCUMENT, CropSettings())
        assertTrue(image.rgb(50, 25).all { it < 30 })
        assertTrue(image.rgb(300, 150).all { it > 240 })
    }
}
