/*
 * Renders a scan's text into a PDF file of one or more pages. write wraps the text to the body
 * width, then fills pages in a do-while loop, so at least one page is made. Each page gets the
 * header from drawHeader, as many body lines as fit, and a footer with its page number. The
 * document is built in memory and written to the file only after the last page is finished.
 */
package za.co.welrevia.clearscanner.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import za.co.welrevia.clearscanner.data.ScanEntity
import za.co.welrevia.clearscanner.export.ExportBranding.BRAND_NAME
import za.co.welrevia.clearscanner.export.ExportBranding.GOLD
import za.co.welrevia.clearscanner.export.ExportBranding.GREEN
import za.co.welrevia.clearscanner.util.DateFormats
import java.io.File

object PdfExporter {
    fun write(file: File, scan: ScanEntity, logo: Bitmap) {
        val document = PdfDocument()
        // Closed in finally so a failed page or write still releases the document.
        try {
            val pageWidth = 595
            val pageHeight = 842
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF202624.toInt(); textSize = 11f
            }
            // Blank text is replaced, so the body is never empty.
            val text = scan.extractedText.ifBlank { "No text was extracted." }
            // 96 is two 48-point margins, matching the x of 48 where lines are drawn.
            val lines = wrap(text, paint, pageWidth - 96f)
            var index = 0
            var pageNumber = 1
            do {
                val info = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
                val page = document.startPage(info)
                val canvas = page.canvas
                drawHeader(canvas, scan, logo, pageNumber)
                // The body starts just below the gold rule that drawHeader draws from y 160 to
                // 163.
                var y = 178f
                // Lines sit 16 points apart from 178 while y is below 790, so a page holds 39
                // lines, the last at 178 + 16 * 38 = 786.
                while (index < lines.size && y < 790f) {
                    canvas.drawText(lines[index], 48f, y, paint)
                    y += 16f; index++
                }
                val footerPaint = Paint(paint).apply { color = 0xFF68736F.toInt(); textSize = 8f }
                canvas.drawText("Created offline with $BRAND_NAME • Page $pageNumber", 48f, 818f, footerPaint)
                document.finishPage(page)
                pageNumber++
            } while (index < lines.size)
            // The document must be written here, before the finally block closes it.
            file.outputStream().buffered().use(document::writeTo)
        } finally {
            document.close()
        }
    }

    private fun drawHeader(canvas: Canvas, scan: ScanEntity, logo: Bitmap, pageNumber: Int) {
        val green = Paint().apply { color = GREEN }
        canvas.drawRect(0f, 0f, 595f, 104f, green)
        val target = RectF(28f, 21f, 305f, 83f)
        canvas.drawBitmap(logo, null, target, Paint(Paint.ANTI_ALIAS_FLAG))
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt(); textSize = 19f; typeface = Typeface.DEFAULT_BOLD
        }
        canvas.drawText("ClearScanner", 330f, 50f, title)
        val sub = Paint(title).apply { textSize = 10f; typeface = Typeface.DEFAULT }
        canvas.drawText("Offline document capture", 330f, 69f, sub)
        val docTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GREEN; textSize = 20f; typeface = Typeface.DEFAULT_BOLD
        }
        // The title is cut to 48 characters and is not wrapped.
        canvas.drawText(scan.title.take(48), 48f, 134f, docTitle)
        val meta = Paint(docTitle).apply { color = 0xFF68736F.toInt(); textSize = 9f; typeface = Typeface.DEFAULT }
        // Pages after the first are marked as continued.
        canvas.drawText("Scanned ${DateFormats.display(scan.createdAt)}${if (pageNumber > 1) " • continued" else ""}", 48f, 152f, meta)
        val gold = Paint().apply { color = GOLD }
        canvas.drawRect(48f, 160f, 547f, 163f, gold)
    }

    /**
     * Measures each source line with breakText and splits it to fit maxWidth, preferring the last
     * space inside the prefix that fits. Blank lines become empty entries, so paragraph gaps
     * survive.
     */
    private fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> = buildList {
        text.lines().forEach { original ->
            if (original.isBlank()) { add(""); return@forEach }
            var remaining = original.trim()
            while (remaining.isNotEmpty()) {
                // Forcing at least one character keeps the loop moving even when nothing fits.
                val count = paint.breakText(remaining, true, maxWidth, null).coerceAtLeast(1)
                // Searches back from count - 1 for a space. If no space is found, or the only one
                // is at index 0, the line is cut hard at count. For hello world with 8 characters
                // fitting, the space at 5 gives hello, then world.
                val splitAt = if (count < remaining.length) remaining.lastIndexOf(' ', count - 1).takeIf { it > 0 } ?: count else count
                add(remaining.take(splitAt).trimEnd())
                remaining = remaining.drop(splitAt).trimStart()
            }
        }
    }.ifEmpty { listOf("") }
}
