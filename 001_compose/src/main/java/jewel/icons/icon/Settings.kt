/*
 * Builds the settings icon's vector on the first read of Icon.settings and caches it in a
 * file-private field, so later reads reuse that one instance.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

/** Placeholder art: one solid disc. */
val Icon.settings: ImageVector
    get() = _settings ?: ImageVector.Builder(
        name = "settings", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f,
    ).apply {
        path(fill = SolidColor(Color(0xFF6C707E))) {
            moveTo(12.0f, 4.0f)
            // (12,4) and (12,20) lie 16 apart, exactly one diameter of a radius-8 circle. Each arc
            // is therefore a half circle, and the two together fill a disc centred on (12,12).
            arcTo(8.0f, 8.0f, 0.0f, true, true, 12.0f, 20.0f)
            arcTo(8.0f, 8.0f, 0.0f, true, true, 12.0f, 4.0f)
            close()
        }
    }.build().also { _settings = it }

/**
 * Null until the first read; after that it holds the built vector.
 */
private var _settings: ImageVector? = null
