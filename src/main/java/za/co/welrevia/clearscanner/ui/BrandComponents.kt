/*
 * Draws the brand header: a logo image above a bold green title and, in full mode, a one-line
 * feature subtitle. The single compact flag switches the logo box size, the title text and the
 * type style together, and drops the subtitle.
 */
package za.co.welrevia.clearscanner.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import za.co.welrevia.clearscanner.R

/**
 * The caller's modifier is applied only to the outer Column, so it places the whole header; the
 * logo and the text lines get their own fixed modifiers.
 */
@Composable
fun BrandHeader(
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Fit keeps the drawable's aspect ratio inside a 190×44 dp box (compact) or a 285×64 dp
        // box (full), so the logo may leave empty space on one axis.
        Image(
            painter = painterResource(R.drawable.welrevia_logo),
            contentDescription = "Brightleaf logo",
            modifier = Modifier
                .width(if (compact) 190.dp else 285.dp)
                .height(if (compact) 44.dp else 64.dp),
            contentScale = ContentScale.Fit
        )

        Spacer(Modifier.height(4.dp))

        // Compact shows only the app name at titleSmall; full mode appends the tagline and uses
        // titleMedium.
        Text(
            text = if (compact) "ClearScanner" else "ClearScanner \u2022 Offline document capture",
            color = WelreviaGreen,
            fontWeight = FontWeight.Bold,
            style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium
        )

        if (!compact) {
            Text(
                text = "Camera, gallery, offline OCR and private folder backup",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
