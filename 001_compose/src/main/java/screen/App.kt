/*
 * Sets up the window's content tree. It binds the services to composition locals, then lays out a
 * column with an optional back link above the current screen. The model, the update status, the
 * snackbar state and the end-user-agreement manager are not bound as locals. They go straight into
 * the scaffold, which renders the navigator's current screen. Screens such as Main read the
 * services back through LocalI18n.current, LocalNavigator.current and the other locals bound here.
 */
package screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.demo.ContentScaffoldLambda
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalEnterpriseInviteManager
import com.jetbrains.toolbox.demo.LocalExternalResourceLoader
import com.jetbrains.toolbox.demo.LocalFeedjetManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalProjectsManager
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalSpaceProjectsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.demo.LocalThemeManager
import com.jetbrains.toolbox.demo.LocalToolFreshnessManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.manager.ToolFreshnessManager
import com.jetbrains.toolbox.manager.space.SpaceProjectEntry
import compose.ApplicationWindow
import compose.components.LinkButton
import compose.navigation.Navigator
import jewel.unit
import navigation.LocalNavigator
import navigation.Screen
import navigation.getBackLabel
import org.xnap.commons.i18n.I18n
import unnamed.APP_HORIZONTAL_PADDING

/**
 * The root of the window's content: hands the services to the screens through their composition locals, shows
 * the link back on the screens that have one, and the current screen of [navigator] in the window's Scaffold
 * (demo/ContentScaffoldLambda) whose snackbars [snackbarHostState] holds.
 */
@Composable
fun App(
    navigator: Navigator,
    model: ModelJson,
    themeManager: ThemeManager,
    applicationManager: ApplicationManager,
    updateManager: UpdateManager,
    updateStatus: UpdateInfo,
    osIntegration: OSIntegrationManager,
    feedjetManager: FeedjetManager,
    accountManager: AccountManager,
    settingsManager: SettingsManager,
    storageManager: StorageManager,
    diskUsage: ApplicationDiskUsage,
    resourceLoader: ExternalResourceLoader,
    projectsManager: ProjectsManager<ApplicationManagerModelProjectEntry>,
    spaceProjectsManager: ProjectsManager<SpaceProjectEntry>,
    statisticsManager: StatisticsManager,
    enterpriseConfigManager: EnterpriseConfigManager,
    enterpriseInviteManager: EnterpriseInvitationManager,
    appWindow: ApplicationWindow,
    i18n: I18n,
    toolFreshnessManager: ToolFreshnessManager,
    snackbarHostState: SnackbarHostState,
    endUserAgreementManager: EndUserAgreementManager,
) {
    // These bindings reach only the composables called inside this block, which includes
    // everything the scaffold below renders. A service added to the parameter list must also be
    // bound here before any screen can read it through its local.
    CompositionLocalProvider(
        LocalNavigator provides navigator,
        LocalApplicationWindow provides appWindow,
        LocalApplicationManager provides applicationManager,
        LocalProjectsManager provides projectsManager,
        LocalSpaceProjectsManager provides spaceProjectsManager,
        LocalAccountManager provides accountManager,
        LocalOsIntegration provides osIntegration,
        LocalSettingsManager provides settingsManager,
        LocalStorageManager provides storageManager,
        LocalUpdateManager provides updateManager,
        LocalDiskUsage provides diskUsage,
        LocalFeedjetManager provides feedjetManager,
        LocalThemeManager provides themeManager,
        LocalI18n provides i18n,
        LocalExternalResourceLoader provides resourceLoader,
        LocalStatisticsManager provides statisticsManager,
        LocalEnterpriseConfigManager provides enterpriseConfigManager,
        LocalEnterpriseInviteManager provides enterpriseInviteManager,
        LocalToolFreshnessManager provides toolFreshnessManager,
    ) {
        // The column fills the window. The back link, when shown, takes only its own height, and
        // the box below takes the rest.
        Column(Modifier.fillMaxSize()) {
            // The current screen is read on each composition of this column. The back link's
            // visibility is decided from it.
            val screen = navigator.current.value
            // Main is excluded by name because it keeps the default canGoBack = true.
            // Screen.Settings() shows the link. Screen.EndUserAgreement, LicenseAgreement,
            // ProposeInstall, ProposeEnterpriseConfig and ModalAction declare canGoBack = false,
            // so they never show it.
            if (screen != Screen.Main && screen.canGoBack) {
                // The label text comes from navigator.getBackLabel(), and a click calls
                // navigator.back(). The vertical padding of 1.unit is 8 dp.
                LinkButton("← ${navigator.getBackLabel()}", { navigator.back() }, Modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit))
            }
            // weight(1f) gives the box all the height the back link leaves over. The screen area
            // therefore shrinks by exactly the link's height when the link is shown.
            Box(Modifier.weight(1f)) {
                // ContentScaffoldLambda(...) returns a composable lambda that the trailing ()
                // invokes at once. The scaffold state wraps the given snackbarHostState, so
                // snackbars shown through it appear in this scaffold. rememberUpdatedState keeps
                // one State object across recompositions and sets its value to the newest model or
                // updateStatus passed to App. The scaffold reads the latest data through the same
                // holder.
                ContentScaffoldLambda(
                    rememberScaffoldState(snackbarHostState = snackbarHostState),
                    navigator,
                    endUserAgreementManager,
                    rememberUpdatedState(model),
                    rememberUpdatedState(updateStatus),
                )()
            }
        }
    }
}
