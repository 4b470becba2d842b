/*
 * Draws a Material snackbar for the data a snackbar host shows, with an optional action button and
 * a close button.
 */
package compose.components.snackbars

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarData
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalI18n
import jewel.unit

/** A snackbar with its action (if any) and a button that dismisses it. */
@Composable
fun DismissableSnackbar(data: SnackbarData, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    Snackbar(
        modifier.padding(1.unit),
        action = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The action button appears only when the data carries an action label. Clicking
                // it calls performAction, which ends the snackbar with an action-performed result.
                data.actionLabel?.let { label ->
                    TextButton(onClick = data::performAction) { Text(label) }
                }
                // The close button dismisses the snackbar whether or not it has an action. Its
                // translated text serves as the icon's content description.
                IconButton(onClick = data::dismiss) { Icon(Icons.Filled.Close, i18n.tr("Close")) }
            }
        },
    ) {
        Text(data.message)
    }
}
