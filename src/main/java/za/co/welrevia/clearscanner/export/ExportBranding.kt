/*
 * Supplies the branding shared by exports: two names, two colours and a logo. logoBitmap picks a
 * drawable and scales it to a requested width while keeping its aspect ratio, and logoPng encodes
 * that bitmap as PNG bytes for formats that embed images.
 */
package za.co.welrevia.clearscanner.export

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import za.co.welrevia.clearscanner.R
import java.io.ByteArrayOutputStream

/** Shared visual identity applied to every export. */
object ExportBranding {
    const val BRAND_NAME = "WELREVIA ClearScanner"
    const val COMPANY_NAME = "Welrevia Investments"
    const val GREEN = 0xFF0B5D45.toInt()
    const val GOLD = 0xFFD7A928.toInt()

    fun logoBitmap(context: Context, maxWidth: Int = 900): Bitmap {
        // A drawable named welrevia_logo is preferred when present; getIdentifier returns 0 when it
        // is absent, so the placeholder is used.
        val officialLogoId = context.resources.getIdentifier("welrevia_logo", "drawable", context.packageName)
        val logoId = if (officialLogoId != 0) officialLogoId else R.drawable.welrevia_logo_placeholder
        // requireNotNull throws if the chosen drawable cannot be loaded.
        val drawable = requireNotNull(ContextCompat.getDrawable(context, logoId))
        val sourceWidth = drawable.intrinsicWidth.coerceAtLeast(1)
        val sourceHeight = drawable.intrinsicHeight.coerceAtLeast(1)
        // Height follows the aspect ratio, so a 300 by 100 drawable at maxWidth 900 gives 900 *
        // 100 / 300 = 300. Intrinsic sizes are clamped to at least 1 above, so the division never
        // uses zero.
        val height = (maxWidth.toFloat() * sourceHeight / sourceWidth).toInt().coerceAtLeast(1)
        return drawable.toBitmap(maxWidth, height)
    }

    fun logoPng(context: Context): ByteArray = ByteArrayOutputStream().use { output ->
        logoBitmap(context).compress(Bitmap.CompressFormat.PNG, 100, output)
        output.toByteArray()
    }
}
