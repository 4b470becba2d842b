/*
 * Renders a string with Material Text in the secondary text color, so callers can set modifier,
 * style and alignment but not the color; the style defaults to the theme's body2.
 */
package compose.components.decorations

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Настраиваемый текст для второстепенной информации.
 */
@Composable
fun SecondaryText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.body2,
    textAlign: TextAlign? = null
) {
    // A null textAlign leaves alignment to the given style.
    Text(
        modifier = modifier,
        text = text,
        color = SECONDARY_TEXT_COLOR.current(),
        textAlign = textAlign,
        style = style
    )
}
