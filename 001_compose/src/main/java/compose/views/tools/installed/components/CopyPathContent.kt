/*
 * Shows a button that copies an installed tool's path to the clipboard, with a caption that is
 * decoded and then translated.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import components.CopyToClipboardButton
import org.xnap.commons.i18n.I18n

internal class CopyPathContent(
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val i18n: I18n
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This copies fullPath, while PathTextContent displays displayPath, so the copied text can
        // differ from what the user sees.
        CopyToClipboardButton(tool.fullPath, i18n.tr(EncodedStrings.decode("2YeT2Ninuud5")))
    }
}
