/*
 * Module-internal colour constants, one for each backup state.
 */
package za.co.welrevia.clearscanner.ui

import androidx.compose.ui.graphics.Color

internal object ColorTokens {
    val backupConnected = Color(0xFFE2F3EC)
    val backupPending = Color(0xFFFFF4D6)
}
