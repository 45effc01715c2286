package za.co.welrevia.clearscanner

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /** The start: MainActivity opens on Home, and the screen is written to target/home.png. */
    @Test fun startsToHome() {
        listOf("ClearScanner", "Choose a backup folder", "No scans yet").forEach { app.onNodeWithText(it).assertExists() }
        val screen = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
