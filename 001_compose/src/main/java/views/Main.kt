/*
 * Composes the main screen from top to bottom. A header row holds one button per tab and a
 * settings button. Below it come an optional row for this application's own update, an optional
 * expired-session row with a login link, the search field, and an "Update all" link on the Tools
 * tab. The last part is a box with the selected tab's list, or an animated loader until data
 * arrives. Services come from the composition locals that App binds. Only the search filter is
 * local state; the filter text is shared by both tabs' lists.
 */
package views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.AuthState
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import components.ProjectsList
import components.ToolsList
import compose.components.LinkButton
import jewel.IconButton
import jewel.Input
import jewel.icons.Icon
import jewel.icons.icon.settings
import jewel.unit
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen
import navigation.getTitle
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.HEADER_BACKGROUND
import unnamed.jba

/**
 * The main screen: the tabs of tools and projects with the settings button, this application's update when
 * one is available, a login warning when the account's session expired, the search field and the tab's list.
 */
@Composable
fun Main(model: ModelJson, selfUpdates: UpdateInfo) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val updateManager = LocalUpdateManager.current
    val applicationManager = LocalApplicationManager.current
    // The account manager's jba provider supplies the auth state and the login action below.
    val jba = LocalAccountManager.current.jba
    // Collected as Compose state, so a change to EXPIRED or away from it recomposes the screen and
    // adds or removes the session row.
    val authState by jba.authState.collectAsState()
    // Coroutines launched in this scope, such as the login below, are cancelled when Main leaves
    // the composition.
    val scope = rememberCoroutineScope()
    // Starts empty and is kept by rememberSaveable. Both lists receive the same text, so switching
    // tabs keeps the search.
    var filter by rememberSaveable { mutableStateOf("") }
    // The update click runs in applicationManager's scope, not in the screen's scope, so leaving
    // Main does not cancel it. The trailing Unit makes the lambda return Unit instead of the
    // launched Job.
    val onUpdate = { applicationManager.launch { MainUpdateClick(updateManager)() }; Unit }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(HEADER_BACKGROUND).padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.5.unit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One button per Tab entry, in declaration order. A click switches
            // navigator.mainPageTab.
            Tab.entries.forEach { tab ->
                TextButton({ navigator.changeTab(tab) }) {
                    // The label of the selected tab is bold and the others are normal weight.
                    Text(
                        tab.getTitle(),
                        color = Color.White,
                        fontWeight = if (navigator.mainPageTab == tab) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
            // Takes all free width, which pushes the settings button to the right end of the
            // header.
            Spacer(Modifier.weight(1f))
            // The SelfSettings open event, generated by the mouse, is recorded before navigating.
            // The screen is Screen.Settings() with no field to scroll to.
            IconButton(Icon.settings, contentDescription = i18n.tr("Settings"), onClick = {
                statisticsManager.event(Counters.UI.SelfSettings, EventAction.Open + EventGenerator.Mouse)
                navigator.navigate(Screen.Settings())
            }, tint = Color.White)
        }
        // The update row appears only while selfUpdates reports an available update.
        if (selfUpdates.isUpdateAvailable) {
            Row(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING), verticalAlignment = Alignment.CenterVertically) {
                MainUpdateShortcut(i18n, onUpdate, selfUpdates)()
            }
        }
        // Only EXPIRED shows the warning. INITIALIZING, IDLE, OPENED_BROWSER and LOGGED_IN show
        // nothing here.
        if (authState == AuthState.EXPIRED) {
            Row(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING), verticalAlignment = Alignment.CenterVertically) {
                Text(i18n.tr("Your session has expired."), style = MaterialTheme.typography.body2)
                LinkButton(i18n.tr("Log in"), { scope.launch { AuthenticationWarningLogin(jba)() } })
            }
        }
        // Each edit replaces the filter, so both lists filter on every keystroke.
        Input(filter, Modifier.fillMaxWidth().padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit), { filter = it }, placeholder = i18n.tr("Search"))
        // one control that updates every installed tool with a pending update
        if (navigator.mainPageTab == Tab.Tools && listOf(model.local, model.manual, model.auto, model.online).flatten().any { it.defaultUpdate != null }) {
            // The row's condition checks only the local, manual, auto and online lists for a
            // non-null defaultUpdate. The remote list is not checked. The update runs in
            // applicationManager's scope.
            Row(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING), verticalAlignment = Alignment.CenterVertically) {
                LinkButton(i18n.tr("Update all"), { applicationManager.launch { applicationManager.updateAllInstalledApplications() } })
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Loading holds while both the remote and local lists are empty, for example before
            // any data has arrived. The same test applies on the Projects tab, even though that
            // list is given only the filter.
            val loading = model.remote.isEmpty() && model.local.isEmpty()
            when (navigator.mainPageTab) {
                Tab.Tools -> {
                    // The loader animates in and out with the loading flag, and the list is
                    // composed only after loading ends. The loader lambda is called with the
                    // AnimatedVisibility scope (this).
                    androidx.compose.animation.AnimatedVisibility(loading) { MainAnimatedLoaderA(i18n)(this) }
                    if (!loading) ToolsList(model, filter)
                }
                Tab.Projects -> {
                    // Same pattern as the Tools tab, with the projects loader and list.
                    androidx.compose.animation.AnimatedVisibility(loading) { MainAnimatedLoaderB(i18n)(this) }
                    if (!loading) ProjectsList(filter)
                }
            }
        }
    }
}
