/*
 * Lays out one row for each RadioItem in a Column. Each whole row is made selectable with the
 * radio-button role, so clicking the label or description selects the item just as clicking the
 * circle does. An item is checked when its value equals selectedItemValue. The group keeps no
 * state, so the caller must pass the new value back for the check to move.
 */
package jewel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role

/** A choice of a [RadioButtonGroup]; [color] tints its [description] (e.g. a warning). */
class RadioItem(
    val label: String,
    val value: String,
    val description: String? = null,
    val color: Color? = null,
    val enabled: Boolean = true,
)

/** Radio buttons, one per item, of which the one whose value is [selectedItemValue] is checked. */
@Composable
fun RadioButtonGroup(
    items: List<RadioItem>,
    selectedItemValue: String,
    onSelectedItemChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        items.forEach { item ->
            val selected = item.value == selectedItemValue
            // Items are compared by value, so two items with the same value are checked together.
            // A disabled item's row ignores clicks.
            Row(
                Modifier.selectable(selected, item.enabled, Role.RadioButton) { onSelectedItemChange(item.value) }
                    .padding(vertical = 0.5.unit),
                verticalAlignment = Alignment.Top,
            ) {
                // The RadioButton has no click handler of its own, so every click goes through the
                // row's selectable.
                RadioButton(selected, null, enabled = item.enabled)
                Column(Modifier.padding(start = 1.unit)) {
                    Label(item.label, enabled = item.enabled)
                    item.description?.let {
                        // The description uses the item's color when one is set, and otherwise the
                        // content colour at medium alpha, in caption style.
                        Text(
                            it,
                            color = item.color ?: LocalContentColor.current.copy(alpha = ContentAlpha.medium),
                            style = MaterialTheme.typography.caption,
                        )
                    }
                }
            }
        }
    }
}
