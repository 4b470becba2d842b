package jewel

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier

/**
 * Labels padded on the side that faces the element they describe.
 */
object PositionedLabels {
    /**
     * Displays [text] to the left of the parent element.
     */
    @androidx.compose.runtime.Composable
    fun left(
        text: String,
        enabled: Boolean = true,
        modifier: Modifier = Modifier,
    ) {
        Label(text, modifier.padding(end = 1.unit), enabled)
    }

    /**
     * Displays [text] to the right of the parent element.
     */
    @androidx.compose.runtime.Composable
    fun right(
        text: String,
        enabled: Boolean = true,
        modifier: Modifier = Modifier,
    ) {
        Label(text, modifier.padding(start = 1.unit), enabled)
    }
}
