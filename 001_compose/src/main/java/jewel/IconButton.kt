/*
 * Wraps Material's IconButton. The button is sized to buttonSize and the icon inside it to size,
 * by default 3 and 2 units. Like Icon, the tint defaults to the current content colour at the
 * current content alpha.
 */
package jewel

import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/** A button that shows only [image] ([size] wide) in a square of [buttonSize]. */
@Composable
fun IconButton(
    image: ImageVector,
    size: Dp = 2.unit,
    buttonSize: Dp = 3.unit,
    contentDescription: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    enabled: Boolean = true,
) {
    androidx.compose.material.IconButton(onClick, modifier.size(buttonSize), enabled) {
        androidx.compose.material.Icon(image, contentDescription, Modifier.size(size), tint)
    }
}
