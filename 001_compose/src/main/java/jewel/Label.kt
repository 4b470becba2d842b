package jewel

import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The text that names a form element; dimmed while the element is disabled. */
@Composable
fun Label(text: String, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Text(
        text,
        modifier,
        color = LocalContentColor.current.copy(alpha = if (enabled) ContentAlpha.high else ContentAlpha.disabled),
        style = MaterialTheme.typography.body2,
    )
}
