package za.co.welrevia.clearscanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScanTest : AppTest() {
    private fun assertText(text: String) = app.onNodeWithText("Extracted text").assertTextEquals("Extracted text", text)

    /** A sideways page from the gallery: turned upright and its header trimmed in the editor, kept as the device turns, then read. */
    @Test fun galleryScanRotatesTrimsAndReads() {
        val image = page("NOISE HEADER", "", "", "INVOICE NUMBER 4711", "Total due 250 rand", turn = -90f)
        click("Start scanning")
        click("Choose from gallery")
        answer(Activity.RESULT_CANCELED)
        app.onNodeWithText("Choose a document").assertExists()
        click("Choose from gallery")
        answer(data = Intent().setData(image))
        click("Rotate right")
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[2]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        recreate()
        process()
        app.onNodeWithText("Title").assertTextEquals("Title", "Scan 1")
        app.onNodeWithContentDescription("Scanned document").assertExists()
        assertText("INVOICE NUMBER 4711\nTotal due 250 rand")
    }

    /** Lines on every strip edge of a tall page are read once each, in order. */
    @Test fun tallPageIsReadStripByStrip() {
        val lines = (1..26).map { "Entry $it of the ledger" }
        scan(page(*lines.toTypedArray(), width = 800, step = 90))
        assertText(lines.joinToString("\n"))
    }

    /** The photo is kept when the activity is recreated while the camera app is open. */
    @Test fun cameraAsksPermissionThenTakesPhoto() {
        click("Start scanning")
        fun askCamera(grant: Boolean) {
            click("Take a photo")
            if (grant) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
            answer(data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
        }
        askCamera(grant = false)
        waitFor("Camera permission is required to take a photo. You can still use the gallery.")
        askCamera(grant = true)
        answer(Activity.RESULT_CANCELED)
        waitFor("No camera image was saved. Please try again.")
        click("Take a photo")
        val photo = page("PHOTO")
        answer { intent ->
            val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            activity.contentResolver.openOutputStream(output)!!.use { activity.contentResolver.openInputStream(photo)!!.copyTo(it) }
            recreate()
        }
        waitFor("Crop and rotate")
        process()
        assertText("PHOTO")
    }

    /** Another enhancement reprocesses the same source and reads the text again, replacing an edit. */
    @Test fun enhancementReprocesses() {
        scan(page("Delivery note 88"))
        app.onNodeWithText("Document").assertIsSelected()
        type("Extracted text", "edited")
        click("Original")
        app.waitUntil(60_000) { app.onAllNodesWithText("Delivery note 88").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Original").assertIsSelected()
        assertText("Delivery note 88")
    }

    @Test fun fileThatIsNotAnImageShowsError() {
        val file = page()
        activity.contentResolver.openOutputStream(file, "wt")!!.use { it.write("not an image".toByteArray()) }
        click("Start scanning")
        click("Choose from gallery")
        answer(data = Intent().setData(file))
        click("Process with this crop")
        waitFor("Error")
        click("OK")
        assertEquals(0, app.onAllNodesWithText("Error").fetchSemanticsNodes().size)
    }
}
