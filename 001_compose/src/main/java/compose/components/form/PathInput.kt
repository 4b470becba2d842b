package compose.components.form

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.LinkButton
import jewel.Input
import jewel.unit
import javax.swing.JFileChooser

/**
 * A field that shows a file system [path]: editable when [onValueChange] is given, with a link that opens the
 * path ([onOpen]) and one that sets it back to [defaultPath] when it differs. [icon] is drawn at the field's end.
 * With [chooseFolder] the path is not typed: a link picks the folder in a dialog and hands it to [onValueChange].
 */
@Composable
fun PathInput(
    path: String,
    onValueChange: ((String) -> Unit)? = null,
    label: String? = null,
    modifier: Modifier = Modifier,
    title: String? = null,
    description: String? = null,
    placeholder: String? = null,
    help: String? = null,
    icon: (@Composable RowScope.() -> Unit)? = null,
    onOpen: ((String) -> Unit)? = null,
    defaultPath: String? = null,
    chooseFolder: Boolean = false,
) {
    val i18n = LocalI18n.current
    val window = LocalApplicationWindow.current
    Column(modifier.padding(defaultFieldPaddings)) {
        title?.let { Text(it, Modifier.padding(bottom = 1.unit), style = MaterialTheme.typography.subtitle1) }
        label?.let { LabelEntry { jewel.Label(it) } }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Input(
                path,
                Modifier.weight(1f),
                onValueChange ?: {},
                readOnly = onValueChange == null || chooseFolder,
                placeholder = placeholder,
            )
            icon?.let { Row(Modifier.padding(start = 0.5.unit), verticalAlignment = Alignment.CenterVertically) { it() } }
        }
        if (onOpen != null || (chooseFolder && onValueChange != null) || (defaultPath != null && onValueChange != null && path != defaultPath)) {
            DescriptionEntry {
                if (onOpen != null) LinkButton(i18n.tr("Open"), { onOpen(path) })
                if (chooseFolder && onValueChange != null) {
                    LinkButton(i18n.tr("Choose…"), {
                        // the window stays while the dialog has the focus
                        var chosen: String? = null
                        window.preventWindowFocusLoss { chosen = showFolderDialog(path) }
                        chosen?.let(onValueChange)
                    }, Modifier.padding(start = 1.unit))
                }
                if (defaultPath != null && onValueChange != null && path != defaultPath) {
                    LinkButton(i18n.tr("Reset"), { onValueChange(defaultPath) }, Modifier.padding(start = 1.unit))
                }
            }
        }
        description?.let { DescriptionEntry { Text(it) } }
        help?.let { DescriptionEntry { Text(it) } }
    }
}

// Asks for a folder in a dialog that starts at [path]; null when the user cancels.
private fun showFolderDialog(path: String): String? {
    val chooser = JFileChooser(path).apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.absolutePath else null
}
