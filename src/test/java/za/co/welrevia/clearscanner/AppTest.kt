package za.co.welrevia.clearscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import za.co.welrevia.clearscanner.util.FileManager
import java.io.File

/** FileProvider keeps its paths in a static cache that outlives the previous test's data folder. */
fun resetFileProvider() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

/** Drives the app from its real MainActivity; the system's pickers are answered as Robolectric lets a test. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val app = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    val activity: MainActivity get() { lateinit var current: MainActivity; scenario.onActivity { current = it }; return current }

    @Before fun start() {
        resetFileProvider()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun close() = scenario.close()

    /** Ends the activity, with its view model, and starts the app again on the same data. */
    fun restart() { scenario.close(); start() }

    /** Clicks through the node's click action, which does not miss while an image still loads and moves the layout. */
    fun click(text: String) = app.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    fun type(field: String, text: String) = app.onNodeWithText(field).performTextReplacement(text)

    fun waitFor(text: String, substring: Boolean = false) =
        app.waitUntil(60_000) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun toast(): String? { app.waitForIdle(); return ShadowToast.getTextOfLatestToast() }

    /** Recreates the activity on its saved state, as the system does when the device turns. */
    fun recreate() { scenario.recreate() }

    /** Answers the activity that the app started last for a result, after [prepare], and returns its intent. */
    fun answer(resultCode: Int = Activity.RESULT_OK, data: Intent? = null, prepare: (Intent) -> Unit = {}): Intent {
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        prepare(intent)
        shadowOf(activity).receiveResult(intent, resultCode, data)
        app.waitForIdle()
        return intent
    }

    /**
     * A white page with each line printed in black at 40 px, [step] apart, turned by [turn] degrees; saved in the
     * app's camera folder and returned as a content Uri.
     */
    fun page(vararg lines: String, width: Int = 1000, step: Int = 70, turn: Float = 0f): Uri {
        val bitmap = Bitmap.createBitmap(width, 120 + lines.size * step, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 40f }
        lines.forEachIndexed { index, line -> canvas.drawText(line, 40f, 90f + index * step, paint) }
        val turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(turn) }, true)
        return FileManager(activity).createCameraUri().also { uri ->
            activity.contentResolver.openOutputStream(uri)!!.use { turned.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** From Home's new-scan button, picks the image in the gallery, processes it uncropped and waits for Review. */
    fun scan(image: Uri) {
        app.onNodeWithContentDescription("New scan").performSemanticsAction(SemanticsActions.OnClick)
        click("Choose from gallery")
        answer(data = Intent().setData(image))
        process()
    }

    fun process() {
        click("Process with this crop")
        waitFor("Image enhancement")
    }

    fun exports(): List<File> = File(activity.filesDir, "exports").listFiles().orEmpty().sortedBy { it.name }
}
