/*
 * Builds the download icon's vector on the first read of Icon.download and keeps it in a
 * file-private field, so every later read returns that same instance instead of building a new
 * one.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

/** Placeholder art: one solid arrow pointing down. */
val Icon.download: ImageVector
    get() = _download ?: ImageVector.Builder(
        name = "download", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f,
    ).apply {
        // The outline in the 24 by 24 viewport: a stem from x 10 to 14 running down from y 3 to
        // 11, then a head that widens to x 5 through 19 and narrows to its tip at (12, 20).
        path(fill = SolidColor(Color(0xFF6C707E))) {
            moveTo(10.0f, 3.0f)
            horizontalLineTo(14.0f)
            verticalLineTo(11.0f)
            horizontalLineTo(19.0f)
            lineTo(12.0f, 20.0f)
            lineTo(5.0f, 11.0f)
            horizontalLineTo(10.0f)
            close()
        }
    }.build().also { _download = it }

/**
 * Null until the getter first runs; after that it holds the built vector.
 */
private var _download: ImageVector? = null
