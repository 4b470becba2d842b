/*
 * Defines the light and dark Material colour sets and one shared typography. JewelTheme picks the
 * colour set by isDark and passes it, with the typography, to MaterialTheme for everything inside.
 * Components such as Button, Input and Label read their colours and text styles from that
 * MaterialTheme, so they follow whichever set is chosen.
 */
package jewel

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The colours of the light theme. */
val lightTheme: Colors = lightColors(
    primary = Color(0xFF3574F0),
    primaryVariant = Color(0xFF2E55A3),
    secondary = Color(0xFF3574F0),
    background = Color(0xFFFFFFFF),
    surface = Color(0xFFF7F8FA),
    error = Color(0xFFDB3B4B),
    onPrimary = Color.White,
    onSecondary = Color.White,
    onBackground = Color(0xFF19191C),
    onSurface = Color(0xFF19191C),
    onError = Color.White,
)

/** The colours of the dark theme. */
val darkTheme: Colors = darkColors(
    primary = Color(0xFF3574F0),
    primaryVariant = Color(0xFF2E55A3),
    secondary = Color(0xFF548AF7),
    background = Color(0xFF1E1F22),
    surface = Color(0xFF2B2D30),
    error = Color(0xFFDB5C5C),
    onPrimary = Color.White,
    onSecondary = Color.White,
    onBackground = Color(0xFFDFE1E5),
    onSurface = Color(0xFFDFE1E5),
    onError = Color.White,
)

/**
 * Both colour sets share this scale. Only the size and weight of the listed styles are set; other
 * properties, and styles not listed, keep Material's defaults.
 */
private val typography = Typography(
    h5 = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    h6 = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    subtitle1 = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    subtitle2 = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
    body1 = TextStyle(fontSize = 14.sp),
    body2 = TextStyle(fontSize = 13.sp),
    button = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
    caption = TextStyle(fontSize = 12.sp),
)

/** The theme of the window's components: Material 2 with the light or the dark colours. */
@Composable
fun JewelTheme(isDark: Boolean, content: @Composable () -> Unit) {
    // Switching isDark swaps only the colours; the typography stays the same.
    MaterialTheme(colors = if (isDark) darkTheme else lightTheme, typography = typography, content = content)
}
