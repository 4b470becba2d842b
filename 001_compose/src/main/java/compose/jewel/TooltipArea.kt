/*
 * Wraps the desktop Compose tooltip area with a small rounded, raised caption card, and adds a
 * modifier that sets the pointer icon on hover.
 */
package compose.jewel

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import jewel.unit

/** Shows [tooltip] while the pointer rests on [content]. */
@Composable
fun TooltipArea(tooltip: String, content: @Composable () -> Unit) {
    // The fully qualified name reaches the library composable. Inside this file, the unqualified
    // TooltipArea resolves to this function and would call itself.
    androidx.compose.foundation.TooltipArea(
        tooltip = {
            Surface(shape = RoundedCornerShape(0.5.unit), elevation = 0.5.unit, color = MaterialTheme.colors.surface) {
                Text(tooltip, Modifier.padding(1.unit), style = MaterialTheme.typography.caption)
            }
        },
        content = content,
    )
}

/** Shows [icon] as the pointer while it is over this element. */
fun Modifier.cursor(icon: PointerIcon): Modifier = pointerHoverIcon(icon)
