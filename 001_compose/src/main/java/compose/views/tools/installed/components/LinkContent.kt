/*
 * Shows a translated link button for an installed tool. Clicking it runs an OpenLinkAction built
 * from the OS integration manager and that tool.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import compose.components.LinkButton
import org.xnap.commons.i18n.I18n

internal class LinkContent(
    private val i18n: I18n,
    private val osIntegration: OSIntegrationManager,
    private val tool: ApplicationManagerModelLocalEntryModel
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The caption is decoded and then translated, and the action gets osIntegration and tool
        // as they are.
        LinkButton(i18n.tr(EncodedStrings.decode("2pbN4Pvnt9bu")), OpenLinkAction(osIntegration, tool))
    }
}
