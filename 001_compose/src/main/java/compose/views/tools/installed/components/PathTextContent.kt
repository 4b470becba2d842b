/*
 * Shows an installed tool's display path as plain text in a row, sized to line up with the copy
 * button.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import components.COPY_BUTTON_SIZE

internal class PathTextContent(
    private val tool: ApplicationManagerModelLocalEntryModel
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // heightIn sets a minimum height of COPY_BUTTON_SIZE, so a one-line path never makes the
        // row shorter than the button, though wrapped text can grow taller.
        Text(tool.displayPath, Modifier.heightIn(min = COPY_BUTTON_SIZE))
    }
}
