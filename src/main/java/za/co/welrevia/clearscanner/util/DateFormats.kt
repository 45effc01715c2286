/*
 * Turns epoch-millisecond timestamps into a locale-dependent display string or a fixed US-locale
 * stamp for file names.
 */
package za.co.welrevia.clearscanner.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormats {
    fun display(timestamp: Long): String =
        SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(timestamp))

    fun file(timestamp: Long): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(timestamp))
}
