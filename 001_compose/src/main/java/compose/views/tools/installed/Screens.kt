/*
 * Three screens of the installed-tools view, each built on View with an optional footer: a
 * settings editor, a list of other versions, and a what's-new page with an update button. Each one
 * reads the application manager, i18n and other services from composition locals. Each starts its
 * actions on the application manager with launch, so a click returns at once. Settings keeps an
 * edited copy of the tool's settings model and shows its Save footer only while that copy differs.
 * OtherVersions reuses ToolInstallFooter. WhatsNew looks the tool up in the manager's state to
 * decide whether its version is the pending update.
 */
package compose.views.tools.installed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.logsDirectory
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import components.ifNullOrEmpty
import components.layout.View
import compose.components.LinkButton
import compose.components.decorations.SecondaryText
import compose.components.form.Field
import compose.components.form.PathInput
import compose.views.tools.available.components.ToolInstallFooter
import compose.views.tools.installed.components.CopyPathContent
import compose.views.tools.installed.components.DescriptionContent
import compose.views.tools.installed.components.LabelEntryContent
import compose.views.tools.installed.components.PathTextContent
import jewel.Button
import jewel.Input
import jewel.unit
import kotlinx.coroutines.launch

/**
 * The settings of an installed tool: where it is installed, its name, its JVM options and logs for IntelliJ-based
 * tools and the fields of its settings model; changed fields are applied through applySettingsModel.
 */
@Composable
fun Settings(tool: ApplicationManagerModelLocalEntryModel) {
    val i18n = LocalI18n.current
    val osIntegration = LocalOsIntegration.current
    val applicationManager = LocalApplicationManager.current
    val snackbarManager = LocalSnackbarManager.current
    // The edited copy is remembered with tool.settingsModel as its key. Whenever a different model
    // arrives, the edits are dropped and editing starts again from the new model.
    var model by remember(tool.settingsModel) { mutableStateOf(tool.settingsModel) }
    // The footer is shown while the copy is unequal to the tool's model. Typing a field back to
    // its old value can make the two equal again and hide Save.
    View(
        visible = model != tool.settingsModel,
        footer = {
            Button(text = i18n.tr("Save"), onClick = {
                val changed = model
                applicationManager.launch {
                    // It sends changed, the model read when Save was clicked, so edits made while
                    // the coroutine waits are not included. channelId selects which installed
                    // channel of the application receives it.
                    applicationManager.applySettingsModel(tool.feedItem.applicationType, tool.channelId, changed)
                }
            }, isDefault = true)
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
            Text(tool.settings?.customName.ifNullOrEmpty(tool.feedItem.nameAndVersion), style = MaterialTheme.typography.h6)
            Column {
                LabelEntryContent(i18n)()
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // These factories return composable lambdas that are called at once. The path
                    // content gets the Row's scope as its receiver, and the description content
                    // gets the Column's scope.
                    PathTextContent(tool)(this)
                    CopyPathContent(tool, i18n)()
                }
                DescriptionContent(i18n, osIntegration, tool)(this)
            }
            // The name field appears only when customName is non-null and the tool is not legacy.
            // An empty name still passes, so clearing the field keeps it on screen, because only
            // null hides it.
            model.customName?.takeIf { !tool.isLegacy }?.let { customName ->
                Field(i18n.tr("Name"), {
                    Input(customName, Modifier.weight(1f), { model = model.copy(customName = it) }, placeholder = tool.feedItem.nameAndVersion)
                })
            }
            model.intellij?.let { intellij ->
                Field(i18n.tr("Maximum heap size"), {
                    // The Reset link is passed only while xmx differs from defaultXmx; null
                    // removes it. Example: with xmx null and default "2048m", the field is empty
                    // with "2048m" as its placeholder, and Reset is offered and writes "2048m" in.
                    Input(intellij.xmx.orEmpty(), Modifier.weight(1f), { model = model.copy(intellij = intellij.copy(xmx = it)) }, placeholder = intellij.defaultXmx)
                }, if (intellij.xmx == intellij.defaultXmx) null else {
                    { LinkButton(i18n.tr("Reset"), { model = model.copy(intellij = intellij.copy(xmx = intellij.defaultXmx)) }) }
                })
                PathInput(intellij.dataLocation, { model = model.copy(intellij = intellij.copy(dataLocation = it)) }, i18n.tr("Data location"), defaultPath = "")
            }
            // The shell-script name field shows only when the scripts are enabled and their
            // controls are marked visible. The trailing text is the scripts' folder, or empty when
            // that is null.
            model.shellScripts?.takeIf { it.enabled && it.enabledControlsVisible }?.let { shellScripts ->
                Field(i18n.tr("Shell script name"), {
                    Input(shellScripts.current.orEmpty(), Modifier.weight(1f), { model = model.copy(shellScripts = shellScripts.copy(current = it)) }, placeholder = shellScripts.default)
                }, { Text(shellScripts.folder.orEmpty()) })
            }
            // This tests the tool's saved model, not the edited copy, so the JVM-options and logs
            // links follow what is stored.
            if (tool.settingsModel.intellij != null) {
                LinkButton(i18n.tr("Edit JVM options"), {
                    applicationManager.launch {
                        applicationManager.openUserVmOptionsFile(tool.feedItem.applicationType, tool.channelId, osIntegration)
                    }
                })
                LinkButton(i18n.tr("Show logs"), {
                    applicationManager.launch {
                        val logsDirectory = tool.logsDirectory
                        // When the logs directory is null, the || skips locating. A null directory
                        // and a false result from locateToolLogFile both lead to the same
                        // not-found snackbar.
                        if (logsDirectory == null || !osIntegration.locateToolLogFile(logsDirectory)) {
                            snackbarManager.showSnackbar(SnackbarInfo.toolLogsNotFound(tool.feedItem.name))
                        }
                    }
                })
            }
        }
    }
}

/** The other versions of a tool, each with its install footer unless it is installed. */
@Composable
fun OtherVersions(remoteEntry: ApplicationManagerModelRemoteEntryModel) {
    val i18n = LocalI18n.current
    View {
        Column(verticalArrangement = Arrangement.spacedBy(2.unit)) {
            // Each version is converted to a feed item to read its version, build and release
            // date. It counts as installed when its build is in remoteEntry.installedBuilds.
            remoteEntry.versions.forEach { version ->
                val feedItem = ApplicationManagerModelRemoteFeedItem.fromFeedItem(version)
                Column {
                    Text("${feedItem.version} ${feedItem.build}", style = MaterialTheme.typography.subtitle1)
                    // An empty release date adds no line.
                    if (feedItem.released.isNotEmpty()) SecondaryText(feedItem.released)
                    if (feedItem.build in remoteEntry.installedBuilds) {
                        SecondaryText(i18n.tr("Installed"))
                    } else {
                        // showWhatsNewLink is true and the click callback does nothing here. The
                        // footer itself switches to progress while the manager reports this build
                        // as installing.
                        ToolInstallFooter(remoteEntry, feedItem, true) {}
                    }
                }
            }
        }
    }
}

/** What is new in [toolVersion] of an installed tool, with its update button while that version is its update. */
@Composable
fun WhatsNew(
    toolVersion: ApplicationManagerModelRemoteFeedItem,
    applicationIdAndChannel: ApplicationIdAndChannel,
    isDetected: Boolean,
    installedViaLink: Boolean,
) {
    val i18n = LocalI18n.current
    val applicationManager = LocalApplicationManager.current
    val state by applicationManager.state.collectAsState()
    // The list searched depends on how the tool came. Detected tools are in state.manual,
    // link-installed ones in state.auto, and the rest in state.local. isDetected wins when both
    // flags are set.
    val tools = if (isDetected) state.manual else if (installedViaLink) state.auto else state.local
    // The first tool with the same application type and channel is used. When there is none,
    // isUpdate is false.
    val tool = tools.firstOrNull {
        it.feedItem.applicationType == applicationIdAndChannel.applicationId && it.channelId == applicationIdAndChannel.channelId
    }
    // Update shows only when the tool exists, has no running progress, and its default update has
    // this page's build. For example, viewing build X while the default update is build Y hides
    // the footer.
    val isUpdate = tool != null && tool.progress == null && tool.defaultUpdate?.feedItem?.build == toolVersion.build
    View(
        visible = isUpdate,
        footer = {
            Button(text = i18n.tr("Update"), onClick = {
                applicationManager.launch {
                    // This branch mirrors the list choice above. Link-installed tools go through
                    // updateApplication, like local ones.
                    if (isDetected) {
                        applicationManager.updateLocalApplication(applicationIdAndChannel.applicationId, applicationIdAndChannel.channelId)
                    } else {
                        applicationManager.updateApplication(applicationIdAndChannel.applicationId, applicationIdAndChannel.channelId)
                    }
                }
            }, isDefault = true)
        },
    ) {
        // The component in compose.components is named in full because this function has the same
        // name. A null whatsNew leaves the body empty.
        toolVersion.whatsNew?.let { compose.components.WhatsNew(it) }
    }
}
