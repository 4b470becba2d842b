/*
 * Shows one of two footers for a single build of a remote tool. While the application manager's
 * state has a local entry that matches this application and build and that entry has a progress,
 * the footer shows only that progress. Otherwise it shows an install button and, when asked, a
 * what's-new link. The state is collected as Compose state, so a started install replaces the
 * button with its progress on the next recomposition, with no local flag.
 */
package compose.views.tools.available.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.LinkButton
import compose.views.tools.components.InstallProgress
import jewel.Button
import jewel.unit
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen

/**
 * Installs [buildToInstall] of [application]: its install button (which also calls [onClick]), or the
 * install's progress while it runs; with [showWhatsNewLink], the link to what is new in that build.
 */
@Composable
fun ToolInstallFooter(
    application: ApplicationManagerModelRemoteEntryModel,
    buildToInstall: ApplicationManagerModelRemoteFeedItem,
    showWhatsNewLink: Boolean,
    onClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val applicationManager = LocalApplicationManager.current
    val state by applicationManager.state.collectAsState()
    // The lookup is given this build, not the application alone. A null entry and a null progress
    // both fall through to the button row.
    val progress = state.matchLocalEntry(application, buildToInstall.build)?.progress
    if (progress != null) {
        InstallProgress(progress)
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
        // onClick runs first, synchronously. Only then is the install started as a coroutine in
        // the application manager's own scope, so the click never waits for the install.
        Button(text = "${i18n.tr("Install")} ${buildToInstall.version}", onClick = {
            onClick()
            applicationManager.launch { applicationManager.installApplication(buildToInstall.applicationType, buildToInstall.build) }
        }, isDefault = true)
        if (showWhatsNewLink && buildToInstall.whatsNew != null) {
            LinkButton(i18n.tr("What's new"), {
                // The screen gets the application type from application.feedItem, not from
                // buildToInstall.
                navigator.navigate(Screen.WhatsNewInAvailableTool(buildToInstall, application.feedItem.applicationType))
            })
        }
    }
}
