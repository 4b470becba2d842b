package jewel

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * An item of a [Dropdown] or a [Select]: [label] is shown (or [content], when given), [value] is what the
 * selection callback gets.
 */
class DropdownItem(
    val label: String,
    val value: String,
    val enabled: Boolean = true,
    val content: (@Composable () -> Unit)? = null,
) {
    /** An item drawn by [content]; a [disabled] one (e.g. a header) takes no clicks. */
    constructor(value: String, enabled: Boolean = true, disabled: Boolean = !enabled, content: @Composable () -> Unit) :
        this(value, value, !disabled, content)

    companion object {
        /** The line between two groups of items. */
        val delimiter = DropdownItem("", "", false)
    }
}

/**
 * A menu that opens when [anchor] is clicked. [onSelect] gets the value of the clicked item; [onOpen] and
 * [onDismiss] tell when the menu opens and when it closes without a choice. A null item or
 * [DropdownItem.delimiter] draws a line.
 */
@Composable
fun Dropdown(
    items: List<DropdownItem?>,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit = {},
    onOpen: () -> Unit = {},
    modifier: Modifier = Modifier,
    indication: Indication? = LocalIndication.current,
    anchor: @Composable () -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        Box(
            Modifier.clickable(remember { MutableInteractionSource() }, indication) {
                expanded = true
                onOpen()
            }
        ) {
            anchor()
        }
        DropdownMenu(expanded, onDismissRequest = {
            expanded = false
            onDismiss()
        }) {
            items.forEach { item ->
                if (item == null || item === DropdownItem.delimiter) {
                    Divider()
                } else {
                    DropdownMenuItem(
                        onClick = {
                            expanded = false
                            onSelect(item.value)
                        },
                        enabled = item.enabled,
                    ) {
                        item.content?.invoke() ?: Text(item.label, style = MaterialTheme.typography.body2)
                    }
                }
            }
        }
    }
}
