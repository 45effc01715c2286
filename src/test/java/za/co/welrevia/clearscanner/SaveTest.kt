package za.co.welrevia.clearscanner

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import za.co.welrevia.clearscanner.ui.ScannerViewModel
import za.co.welrevia.clearscanner.util.DateFormats

class SaveTest : AppTest() {
    @Test fun savesListsAndReopens() {
        scan(page("Water bill March"))
        type("Title", "Water bill")
        type("Extracted text", "Amount 120\nDue Friday")
        click("SAVE")
        waitFor("Recent scans")
        assertEquals("Scan saved", toast())
        scan(page("Gas bill"))
        app.onNodeWithText("Title").assertTextEquals("Title", "Scan 2")
        click("SAVE")
        waitFor("Recent scans")
        restart()
        // Newest first.
        assertTrue(app.onNodeWithText("Scan 2").fetchSemanticsNode().boundsInRoot.top < app.onNodeWithText("Water bill").fetchSemanticsNode().boundsInRoot.top)
        app.onNodeWithText("Water bill").assertTextContains("Amount 120 Due Friday")
            .assertTextContains(DateFormats.display(System.currentTimeMillis()).take(11), substring = true)
        click("Water bill")
        waitFor("Image enhancement")
        app.onNodeWithText("Title").assertTextEquals("Title", "Water bill")
        app.onNodeWithText("Extracted text").assertTextEquals("Extracted text", "Amount 120\nDue Friday")
        app.onNodeWithContentDescription("Scanned document").assertExists()
        type("Title", "  ")
        click("Save scan")
        waitFor("Untitled scan")
        app.onNodeWithText("Water bill").assertDoesNotExist()
    }

    @Test fun scanThatIsNotStoredShowsError() {
        ViewModelProvider(activity)[ScannerViewModel::class.java].loadScan("no-such-id")
        waitFor("Scan was not found")
        click("OK")
        assertEquals(0, app.onAllNodesWithText("Scan was not found").fetchSemanticsNodes().size)
    }
}
