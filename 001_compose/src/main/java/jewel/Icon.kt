/*
 * Draws a Material icon at size inside a centred Box of boxSize, so the box can be larger than the
 * glyph. The tint defaults to the current content colour at the current content alpha. When
 * boxSize is left at its default, it equals size and the box adds no space.
 */
package jewel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/** [image] drawn [size] wide and centred in a square of [boxSize]. */
@Composable
fun Icon(
    image: ImageVector,
    contentDescription: String?,
    size: Dp = 2.unit,
    boxSize: Dp = size,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
) {
    Box(modifier.size(boxSize), contentAlignment = Alignment.Center) {
        androidx.compose.material.Icon(image, contentDescription, Modifier.size(size), tint)
    }
}
