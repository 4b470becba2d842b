/*
 * Wraps LabelContent in a form LabelEntry and passes it the same I18n so its text gets translated.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.Composable
import compose.components.form.LabelEntry
import org.xnap.commons.i18n.I18n

internal class LabelEntryContent(
    private val i18n: I18n
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        LabelEntry(label = LabelContent(i18n))
    }
}
