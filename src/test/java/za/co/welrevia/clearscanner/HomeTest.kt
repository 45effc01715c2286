package za.co.welrevia.clearscanner

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import java.io.File

class HomeTest : AppTest() {
    /** The start: MainActivity opens on Home, and the screen is written to target/home.png. */
    @Test fun startsToHome() {
        listOf("ClearScanner", "Choose a backup folder", "No scans yet").forEach { app.onNodeWithText(it).assertExists() }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
