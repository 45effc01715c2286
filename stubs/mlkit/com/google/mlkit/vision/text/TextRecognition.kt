// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition), whose recognizer runs
// only inside Google Play services. This one hands the bitmap to Debian's Tesseract (packages
// tesseract-ocr and tesseract-ocr-eng) and builds ML Kit's blocks and lines from its TSV output:
// one block per Tesseract block, one line per Tesseract line, each with the box around its words.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractTextRecognizer()
}

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

private class TesseractTextRecognizer : TextRecognizer {
    override fun process(image: InputImage): Task<Text> {
        val result = TaskCompletionSource<Text>()
        val bitmap = image.bitmap.let {
            if (image.rotationDegrees == 0) it
            else Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true)
        }
        // Recognition, encoding the image included, runs off the caller's thread, as ML Kit's does; the Task
        // hands the result back.
        Thread {
            val png = File.createTempFile("ocr", ".png")
            try {
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", "eng", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val tsv = process.inputStream.bufferedReader().readText()
                if (process.waitFor() != 0) throw IOException("Tesseract could not read the image")
                result.setResult(parse(tsv))
            } catch (exception: Exception) {
                result.setException(exception)
            } finally {
                png.delete()
            }
        }.apply { isDaemon = true }.start()
        return result.task
    }

    /** TSV columns: level page block paragraph line word left top width height confidence text. */
    private fun parse(tsv: String): Text {
        val words = tsv.lineSequence().drop(1).map { it.split('\t') }
            .filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
        val blocks = words.groupBy { it[2] }.values.map { blockWords ->
            val lines = blockWords.groupBy { it[3] + "." + it[4] }.values.map { lineWords ->
                val box = Rect()
                lineWords.forEach { box.union(it[6].toInt(), it[7].toInt(), it[6].toInt() + it[8].toInt(), it[7].toInt() + it[9].toInt()) }
                Text.Line(lineWords.joinToString(" ") { it[11] }, box)
            }
            Text.TextBlock(lines.joinToString("\n") { it.text }, lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }
}
