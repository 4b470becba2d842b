package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import kotlinx.coroutines.launch

/** The tool that the user asked to uninstall. */
data class ToolUninstallInfo(val name: String, val applicationType: String, val channelId: String) {
    constructor(entry: ApplicationManagerModelLocalEntryModel) :
        this(entry.feedItem.name, entry.feedItem.applicationType, entry.channelId)
}

/** Asks whether to uninstall [info] (nothing shows while it is null); uninstalls it and calls [onDone] on yes. */
@Composable
fun UninstallToolDialog(info: ToolUninstallInfo?, onDismiss: () -> Unit, onDone: () -> Unit) {
    if (info == null) return
    val i18n = LocalI18n.current
    val applicationManager = LocalApplicationManager.current
    Dialog(
        title = i18n.tr("Uninstall {0}?", info.name),
        text = i18n.tr("The tool and its files are removed from this computer."),
        onPrimaryAction = {
            applicationManager.launch { applicationManager.uninstallApplication(info.applicationType, info.channelId) }
            onDone()
        },
        primaryActionText = i18n.tr("Uninstall"),
        secondaryActionText = i18n.tr("Cancel"),
        onSecondaryAction = onDismiss,
    )
}
