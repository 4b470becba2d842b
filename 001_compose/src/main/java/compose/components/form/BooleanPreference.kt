/*
 * Draws a check box with its label and optional help text as one toggleable row. The String
 * overload turns its help into a Text composable and passes everything to the slot overload, which
 * does the drawing. A click anywhere on the row flips the value, not only a click on the box.
 */
package compose.components.form

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import jewel.Label
import jewel.unit

/** A check box with its [label]; [help] explains it under the label. */
@Composable
fun BooleanPreference(
    label: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    help: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A null help stays null, so the slot overload draws no description row. A non-null string
    // becomes a lambda that draws it as plain Text.
    val helpText: (@Composable () -> Unit)? = help?.let { text -> @Composable { Text(text) } }
    BooleanPreference(label, value, onChange, helpText, modifier, enabled)
}

/** A check box with its [label]; [help] (any content) explains it under the label. */
@Composable
fun BooleanPreference(
    label: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    help: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Row(
        modifier.toggleable(value, enabled, Role.Checkbox, onChange).padding(defaultFieldPaddings),
        verticalAlignment = Alignment.Top,
    ) {
        // onCheckedChange is null, so the box takes no clicks of its own. The toggleable row
        // handles every click and passes the new value to onChange once.
        Checkbox(value, null, enabled = enabled)
        Column(Modifier.padding(start = 1.unit)) {
            Label(label, enabled = enabled)
            help?.let { DescriptionEntry { it() } }
        }
    }
}
