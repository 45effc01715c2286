package za.co.welrevia.clearscanner.ocr

import org.junit.Assert.assertEquals
import org.junit.Test

class OcrTextLayoutTest {
    private fun line(text: String, left: Int, top: Int, bottom: Int) = PositionedOcrLine(text, left, top, left + 80, bottom)

    @Test fun emptyInputGivesEmptyText() = assertEquals("", arrangeOcrLines(emptyList()))

    @Test fun rowsTopToBottomAndLinesLeftToRight() = assertEquals(
        "Name\tAmount\nRent\t500",
        arrangeOcrLines(listOf(line(" 500 ", 300, 41, 61), line("Amount", 300, 3, 23), line("Rent", 10, 40, 60), line("Name", 10, 0, 20))),
    )

    /** A row 20 tall and a line 30 tall allow 65% of 30, 19.5, between their centres. */
    @Test fun rowToleranceFollowsTheTallerHeight() {
        assertEquals("a\tb", arrangeOcrLines(listOf(line("a", 0, 0, 20), line("b", 200, 14, 44))))
        assertEquals("a\nb", arrangeOcrLines(listOf(line("a", 0, 0, 20), line("b", 200, 15, 45))))
    }
}
