/*
 * Builds the closed select box and uses it as the anchor of a Dropdown. The surface shows the
 * label of the item whose value matches selected, with a drop-down arrow. Dropdown handles
 * opening, choosing and dismissing, and passes the chosen value to onSelect.
 */
package jewel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** A field that shows the label of the [selected] value of [items] and offers the others in a [Dropdown]. */
@Composable
fun Select(
    items: List<DropdownItem>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Dropdown(items, onSelect, modifier = modifier) {
        Surface(
            shape = RoundedCornerShape(0.5.unit),
            border = BorderStroke(1.unit / 8, MaterialTheme.colors.onSurface.copy(alpha = 0.25f)),
        ) {
            Row(Modifier.padding(start = 1.unit, top = 0.5.unit, bottom = 0.5.unit), verticalAlignment = Alignment.CenterVertically) {
                // When no item has the selected value, the raw value is shown. For example,
                // selected "b" with no item valued "b" displays "b".
                Text(items.firstOrNull { it.value == selected }?.label ?: selected, style = MaterialTheme.typography.body2)
                Icon(Icons.Filled.ArrowDropDown, null)
            }
        }
    }
}
