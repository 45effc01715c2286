package za.co.welrevia.clearscanner.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val WelreviaGreen = Color(0xFF0B5D45)
val WelreviaGold = Color(0xFFD7A928)
val WelreviaCream = Color(0xFFF8FAF7)

/**
 * WelreviaTheme always applies this light scheme, whatever the system dark setting, and any colour
 * slot not set here keeps Material's light default.
 */
private val WelreviaColours: ColorScheme = lightColorScheme(
    primary = WelreviaGreen,
    onPrimary = Color.White,
    secondary = WelreviaGold,
    onSecondary = Color(0xFF2C2100),
    background = WelreviaCream,
    surface = Color.White,
    onSurface = Color(0xFF17211E),
    error = Color(0xFFB3261E)
)

@Composable
fun WelreviaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = WelreviaColours, content = content)
}
