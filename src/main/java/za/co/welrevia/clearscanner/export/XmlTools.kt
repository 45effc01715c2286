/*
 * Helpers for zip-packaged XML documents: escaping text for XML, writing named byte entries into a
 * zip, and encoding strings as UTF-8.
 */
package za.co.welrevia.clearscanner.export

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun String.xmlEscape(): String = buildString(length) {
    this@xmlEscape.forEach {
        append(
            when (it) {
                '&' -> "&amp;"
                '<' -> "&lt;"
                '>' -> "&gt;"
                '"' -> "&quot;"
                '\'' -> "&apos;"
                else -> it
            },
        )
    }
}

/**
 * Entries are written in the map's iteration order. Closing the zip through use finishes the
 * archive.
 */
fun writeZip(file: File, entries: Map<String, ByteArray>) {
    ZipOutputStream(file.outputStream().buffered()).use { zip ->
        entries.forEach { (path, bytes) ->
            zip.putNextEntry(ZipEntry(path)); zip.write(bytes); zip.closeEntry()
        }
    }
}
fun String.utf8(): ByteArray = toByteArray(Charsets.UTF_8)
