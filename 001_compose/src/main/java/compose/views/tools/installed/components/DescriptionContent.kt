/*
 * Builds the form description entry for an installed tool, whose content is the link from
 * LinkContent. The I18n, OS integration manager and tool given here are passed on to that link.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import compose.components.form.DescriptionEntry
import org.xnap.commons.i18n.I18n

internal class DescriptionContent(
    private val i18n: I18n,
    private val osIntegration: OSIntegrationManager,
    private val tool: ApplicationManagerModelLocalEntryModel
) : @Composable (ColumnScope) -> Unit {
    /**
     * The scope argument is never read. The (ColumnScope) -> Unit supertype requires the
     * parameter.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        DescriptionEntry(
            description = LinkContent(i18n, osIntegration, tool)
        )
    }
}
