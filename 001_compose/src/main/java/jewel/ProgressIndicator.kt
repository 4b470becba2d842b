/*
 * Shows a circular progress indicator sized 2.unit with a 0.25.unit stroke; null progress selects
 * the indeterminate form, otherwise a determinate arc.
 */
package jewel

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.ui.Modifier

@androidx.compose.runtime.Composable
fun ProgressIndicator(
    progress: Float? = null,
    modifier: Modifier = Modifier,
) {
    // Caller modifiers follow the fixed size, so they apply inside the 2.unit box.
    val indicatorModifier = Modifier
        .requiredSize(2.unit)
        .then(modifier)
    val strokeWidth = 0.25.unit
    if (progress != null) {
        CircularProgressIndicator(
            progress = progress,
            modifier = indicatorModifier,
            strokeWidth = strokeWidth,
        )
    } else {
        CircularProgressIndicator(
            modifier = indicatorModifier,
            strokeWidth = strokeWidth,
        )
    }
}
