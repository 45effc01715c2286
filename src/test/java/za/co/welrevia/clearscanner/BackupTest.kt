package za.co.welrevia.clearscanner

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.FolderDocumentsProvider
import java.io.File
import java.nio.file.Files

class BackupTest : AppTest() {
    @Test fun connectSaveExportDisconnect() {
        val folder = Files.createTempDirectory("storage").toFile()
        val tree = FolderDocumentsProvider.register(folder)
        click("Select folder")
        answer(Activity.RESULT_CANCELED)
        app.onNodeWithText("Choose a backup folder").assertExists()
        click("Select folder")
        answer(data = Intent().setData(tree))
        assertEquals("Backup folder connected", toast())
        listOf("Backup folder connected", "Change folder", "Disconnect").forEach { app.onNodeWithText(it).assertExists() }

        scan(page("Bank statement"))
        type("Title", "Statement")
        click("SAVE")
        waitFor("Recent scans")
        assertEquals("Scan saved and backed up", toast())
        val backup = File(folder, "Northwind ClearScanner")
        val saved = File(backup, "Scans").listFiles()!!.map { it.name }.sorted()
        assertTrue(saved.toString(), saved.size == 2 && saved[0].matches(Regex("Statement_[0-9a-f-]{8}\\.jpg")) && saved[1] == saved[0].replace(".jpg", ".txt"))
        val text = File(backup, "Scans/${saved[1]}").readText()
        assertTrue(text, text.startsWith("Northwind ClearScanner\nTitle: Statement\nScanned: ") && text.endsWith("Enhancement: DOCUMENT\n\nBank statement"))

        click("Statement")
        waitFor("Image enhancement")
        click("CSV")
        waitFor("is ready", substring = true)
        assertEquals(exports().single().readText(), File(backup, "Exports/${exports().single().name}").readText())

        restart()
        click("Disconnect")
        assertEquals("Backup folder disconnected", toast())
        app.onNodeWithText("Choose a backup folder").assertExists()
        File(backup, "Scans").listFiles()!!.forEach { it.delete() }
        click("Statement")
        waitFor("Image enhancement")
        click("Save scan")
        waitFor("Recent scans")
        assertEquals("Scan saved", toast())
        assertEquals(0, File(backup, "Scans").listFiles()!!.size)
    }
}
