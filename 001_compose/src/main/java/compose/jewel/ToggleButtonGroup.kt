/*
 * Draws a segmented control: a bordered, rounded surface with one clickable box per item, in list
 * order. Selection is not stored here. The caller passes selected and updates it from onSelect. An
 * item counts as pressed when its value equals selected, so duplicate values all show pressed.
 */
package compose.jewel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import jewel.unit

/** A button of a [ToggleButtonGroup]. */
class ToggleButtonItem<T>(val value: T, val label: String?)

/** Buttons side by side of which one, the [selected] one, is pressed. */
@Composable
fun <T> ToggleButtonGroup(
    selected: T,
    items: List<ToggleButtonItem<T>>,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colors
    Surface(modifier, RoundedCornerShape(0.5.unit), border = BorderStroke(1.dp, colors.onSurface.copy(alpha = 0.25f))) {
        Row {
            items.forEach { item ->
                val isSelected = item.value == selected
                // Clicking an item calls onSelect even when that item is already selected.
                Box(
                    Modifier.background(if (isSelected) colors.primary else Color.Transparent)
                        .clickable { onSelect(item.value) }
                        .padding(horizontal = 1.5.unit, vertical = 0.5.unit)
                ) {
                    // A null label falls back to the value's toString, so items can be built from
                    // values alone.
                    Text(
                        item.label ?: item.value.toString(),
                        color = if (isSelected) colors.onPrimary else colors.onSurface,
                        style = MaterialTheme.typography.body2,
                    )
                }
            }
        }
    }
}
