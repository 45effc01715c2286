package za.co.welrevia.clearscanner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.w3c.dom.Element
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs

class ExportTest : AppTest() {
    private val lines = listOf("Apples, pears", "She said \"hi\"", "A <&> B")

    /** Scans a page, sets the title and text in Review, exports in the format and returns the file. */
    private fun export(button: String, text: List<String> = lines): File {
        scan(page("Order form"))
        type("Title", "Fruit order")
        type("Extracted text", text.joinToString("\n"))
        click(button)
        waitFor("is ready", substring = true)
        return exports().single().also { assertTrue(it.name, it.name.matches(Regex("Fruit_order_\\d{8}_\\d{6}\\.\\w+"))) }
    }

    /** The text of every element named [tag] in the package's XML part, in document order. */
    private fun texts(file: File, part: String, tag: String): List<String> = ZipFile(file).use { zip ->
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val document = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(part)))
        val nodes = document.getElementsByTagNameNS("*", tag)
        assertTrue(zip.getEntry(part.substringBefore('/') + "/media/logo.png").size > 0)
        (0 until nodes.length).map { (nodes.item(it) as Element).textContent }
    }

    @Test fun csv() {
        val csv = export("CSV").readText()
        assertTrue(csv, csv.startsWith("Brand,\"WELREVIA ClearScanner\"\nCompany,\"Welrevia Investments\"\nTitle,\"Fruit order\"\nScanned,\""))
        assertTrue(csv, csv.endsWith("\n\nLine,Extracted text\n1,\"Apples, pears\"\n2,\"She said \"\"hi\"\"\"\n3,\"A <&> B\"\n"))
    }

    @Test fun docx() {
        val paragraphs = texts(export("Word (.docx)"), "word/document.xml", "p").drop(1)
        assertEquals(listOf("WELREVIA ClearScanner", "Welrevia Investments", "Fruit order"), paragraphs.take(3))
        assertTrue(paragraphs[3].startsWith("Scanned "))
        assertEquals(lines, paragraphs.drop(4))
    }

    @Test fun xlsx() {
        val cells = texts(export("Excel (.xlsx)"), "xl/worksheets/sheet1.xml", "c")
        assertEquals(listOf("Brand", "WELREVIA ClearScanner", "Company", "Welrevia Investments", "Title", "Fruit order", "Scanned"), cells.take(7))
        assertEquals(listOf("Line", "Extracted text", "1", lines[0], "2", lines[1], "3", lines[2]), cells.drop(8))
    }

    /** Long text runs onto a second page; each page shows the green header band, the text and the footer. */
    @Test fun pdf() {
        val text = (1..50).map { "Crate $it of apples" }
        Loader.loadPDF(export("PDF", text)).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            val read = (0..1).map { index ->
                val image = PDFRenderer(pdf).renderImage(index, 2f)
                val (red, green, blue) = listOf(16, 8, 0).map { (image.getRGB(20, 20) shr it) and 0xFF }
                assertTrue(abs(red - 0x0B) + abs(green - 0x5D) + abs(blue - 0x45) < 12)
                val png = File.createTempFile("page", ".png").also { ImageIO.write(image, "png", it) }
                ProcessBuilder("tesseract", png.path, "stdout").start().inputStream.bufferedReader().readText()
            }
            assertTrue(read[0], read[0].contains("Fruit order") && read[0].contains("Crate 1 of apples") && read[0].contains("Page 1"))
            assertTrue(read[1], read[1].contains("continued") && read[1].contains("Crate 50 of apples") && read[1].contains("Page 2"))
        }
    }

    @Test fun saveCopiesToPickedPlace() {
        val file = export("CSV")
        click("Save")
        answer(Activity.RESULT_CANCELED)
        click("CSV")
        waitFor("is ready", substring = true)
        click("Save")
        val picked = File(activity.cacheDir, "picked.csv")
        val request = answer(data = Intent().setData(Uri.fromFile(picked))) { recreate() }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val second = exports().last()
        assertEquals("Saved ${second.name}", toast())
        assertEquals(second.readText(), picked.readText())
        assertTrue(file.exists())
    }

    @Test fun shareStartsChooser() {
        val file = export("PDF")
        click("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(file.readBytes().toList(), activity.contentResolver.openInputStream(uri)!!.readBytes().toList())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
