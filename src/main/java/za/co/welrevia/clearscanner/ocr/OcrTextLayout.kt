/*
 * Groups positioned OCR lines into visual rows and prints them top to bottom, one row per line
 * with tab-separated cells ordered left to right; empty input gives an empty string.
 */
package za.co.welrevia.clearscanner.ocr

import kotlin.math.abs

fun arrangeOcrLines(lines: List<PositionedOcrLine>): String {
    if (lines.isEmpty()) return ""

    val rows = mutableListOf<MutableList<PositionedOcrLine>>()
    lines.sortedWith(compareBy<PositionedOcrLine> { it.centerY }.thenBy { it.left }).forEach { line ->
        // Join the row whose mean centre is closest, if it lies within 65% of the taller height.
        val row = rows.minByOrNull { abs(it.map { item -> item.centerY }.average().toFloat() - line.centerY) }
        val tolerance = row?.maxOfOrNull { it.height } ?: line.height
        // Row height 20 and line height 10 give a 13-pixel limit, so a centre 12 pixels from the
        // row mean joins that row.
        if (row != null && abs(row.map { it.centerY }.average().toFloat() - line.centerY) <= maxOf(tolerance, line.height) * 0.65f) {
            row.add(line)
        } else {
            rows += mutableListOf(line)
        }
    }

    return rows
        .sortedBy { row -> row.map { it.centerY }.average() }
        .joinToString("\n") { row ->
            row.sortedBy { it.left }.joinToString("\t") { it.text.trim() }
        }
        .trim()
}
