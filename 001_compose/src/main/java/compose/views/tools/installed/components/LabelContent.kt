/*
 * Draws one translated label inside a row, as LabelEntryContent uses it.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label
import org.xnap.commons.i18n.I18n

internal class LabelContent(
    private val i18n: I18n
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The key is decoded first, so i18n.tr looks up the decoded text.
        Label(i18n.tr(EncodedStrings.decode("2CTb+Vt8JC5L+xyt")))
    }
}
