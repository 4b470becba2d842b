/*
 * Builds the drag icon's vector lazily on the first read of Icon.drag and caches it in a
 * file-private field that the getter returns on every later read.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

/** Placeholder art: one solid up-and-down arrow (a rhombus). */
val Icon.drag: ImageVector
    get() = _drag ?: ImageVector.Builder(
        name = "drag", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f,
    ).apply {
        path(fill = SolidColor(Color(0xFF6C707E))) {
            // The four corners (12,3), (18,12), (12,21) and (6,12) make a rhombus 12 wide and 18
            // tall, centred on (12,12).
            moveTo(12.0f, 3.0f)
            lineTo(18.0f, 12.0f)
            lineTo(12.0f, 21.0f)
            lineTo(6.0f, 12.0f)
            close()
        }
    }.build().also { _drag = it }

/**
 * Null until the first read; after that it holds the built vector.
 */
private var _drag: ImageVector? = null
