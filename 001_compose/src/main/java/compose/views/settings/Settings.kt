/*
 * The settings screen of the application and the accounts block inside it. Settings reads its
 * managers and the current settings from composition locals. Each control writes back by
 * atomically updating the settings flow with a copied value, so the screen recomposes from the new
 * state. At most one of the Tools, Appearance and Proxy sections is open at a time; this is held
 * in one saveable value, and a Proxy scroll request opens Proxy first. AccountsSection follows the
 * account manager's flows and starts logins and logouts in coroutines, and TestWhatsNew renders
 * typed HTML through the what's new view.
 */
package compose.views.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.datamodel.WhatsNew
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import components.layout.View
import compose.components.LinkButton
import compose.components.decorations.SecondaryText
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.HotkeyInput
import compose.jewel.ToggleButtonGroup
import compose.jewel.ToggleButtonItem
import compose.views.settings.components.AccountRow
import compose.views.settings.components.AuthTroubleshooting
import compose.views.settings.components.AuthenticatingCardContent
import compose.views.settings.components.LoginCoroutine
import compose.views.settings.components.LogoutButtonContent
import compose.views.settings.components.ProxySectionAnimatedContent
import compose.views.settings.components.ShellScriptsPathInput
import compose.views.settings.components.SwitchAccountCoroutine
import compose.views.settings.components.ToolsSection
import jewel.Button
import jewel.DropdownItem
import jewel.Input
import jewel.RadioButtonGroup
import jewel.RadioItem
import jewel.Select
import jewel.unit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.jba
import unnamed.space
import views.MainUpdateClick
import views.MainUpdateShortcut
import com.jetbrains.toolbox.accounts.AuthState
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseAccount

/** The settings field that a screen can scroll to when it opens the settings. */
enum class Fields { Proxy }

/**
 * The collapsible sections; expanded holds at most one of them, or null when all are closed.
 */
private enum class Section { Tools, Appearance, Proxy }

/** The settings of this application; [scrollToField] opens its section and scrolls to it. */
@Composable
fun Settings(selfUpdates: UpdateInfo, scrollToField: Fields? = null) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val settingsManager = LocalSettingsManager.current
    val osIntegration = LocalOsIntegration.current
    val statisticsManager = LocalStatisticsManager.current
    val updateManager = LocalUpdateManager.current
    val diskUsage by LocalDiskUsage.current.diskUsage.collectAsState()
    // The State itself is passed to the content builders below, so they can read the current value
    // when they compose; this matters for the remembered proxy content.
    val settingsState = settingsManager.settings.collectAsState()
    val settings = settingsState.value
    // This is computed only on the first composition and then saved, so a Proxy scroll request
    // opens Proxy once; later clicks move it as usual.
    var expanded by rememberSaveable { mutableStateOf(if (scrollToField == Fields.Proxy) Section.Proxy else null) }
    // Clicking the open section closes it, and clicking another section replaces it: with Tools
    // open, toggle(Appearance) gives Appearance, and toggle(Appearance) again gives null.
    fun toggle(section: Section) { expanded = if (expanded == section) null else section }
    // The password is read once from the settings manager and kept across recompositions, then
    // handed to the proxy content below.
    val savedPassword = remember { mutableStateOf(settingsManager.proxyPassword) }

    View {
        // this application's own update
        if (selfUpdates.isUpdateAvailable) {
            // GlobalScope keeps the update running if this screen leaves. The trailing Unit makes
            // the lambda return Unit instead of the Job.
            val onUpdate = { GlobalScope.launch { MainUpdateClick(updateManager)() }; Unit }
            Row(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING), verticalAlignment = Alignment.CenterVertically) {
                MainUpdateShortcut(i18n, onUpdate, selfUpdates)()
                // The changelog link appears only when the available version has a changelog.
                if (selfUpdates.availableVersionChangelog != null) {
                    LinkButton(i18n.tr("What's new"), { navigator.navigate(Screen.WhatsNewInApp(selfUpdates)) })
                }
            }
        }
        selfUpdates.currentVersionInformation?.let { current ->
            if (current.whatsNew != null) {
                LinkButton(i18n.tr("What's new in this version"), { navigator.navigate(Screen.WhatsNewInCurrentApp(current)) })
            }
        }

        AccountsSection()

        ToolsSection(expanded == Section.Tools, onClick = { toggle(Section.Tools) })
        // The shell scripts path shows only while Tools is open and shell scripts are enabled; the
        // visibility scope is passed on as the receiver.
        AnimatedVisibility(expanded == Section.Tools && settings.shellScripts.enabled) {
            ShellScriptsPathInput(i18n, settingsState, settingsManager)(this)
        }

        CollapsibleSection(i18n.tr("Appearance & Behavior"), expanded == Section.Appearance, onClick = { toggle(Section.Appearance) }) {
            Column(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING), verticalArrangement = Arrangement.spacedBy(1.unit)) {
                // Each choice copies the nested ui settings so that only the theme changes. update
                // retries the copy if the flow changed in the meantime, so concurrent edits are
                // not lost.
                ToggleButtonGroup(
                    settings.ui.theme,
                    listOf(
                        ToggleButtonItem(Theme.Light, i18n.tr("Light")),
                        ToggleButtonItem(Theme.Auto, i18n.tr("Auto")),
                        ToggleButtonItem(Theme.Dark, i18n.tr("Dark")),
                    ),
                    { theme -> settingsManager.settings.update { it.copy(ui = it.ui.copy(theme = theme)) } },
                )
                // Items are keyed by the enum name and labelled with each language's name in that
                // language, e.g. German shows as Deutsch. The selected name goes back through
                // valueOf.
                Select(
                    UILanguage.entries.map { DropdownItem(it.locale.getDisplayName(it.locale), it.name) },
                    settings.ui.language.name,
                    { language -> settingsManager.settings.update { it.copy(ui = it.ui.copy(language = UILanguage.valueOf(language))) } },
                )
            }
            BooleanPreference(i18n.tr("Window mode"), settings.ui.windowMode, { windowMode ->
                settingsManager.settings.update { it.copy(ui = it.ui.copy(windowMode = windowMode)) }
            })
            BooleanPreference(i18n.tr("Start at login"), settings.autostart, { autostart ->
                settingsManager.settings.update { it.copy(autostart = autostart) }
            })
            BooleanPreference(i18n.tr("Send anonymous usage statistics"), settings.statistics.enabled, { enabled ->
                settingsManager.settings.update { it.copy(statistics = it.statistics.copy(enabled = enabled)) }
            })
            HotkeyInput(settings.ui.hotkey, { hotkey ->
                settingsManager.settings.update { it.copy(ui = it.ui.copy(hotkey = hotkey)) }
            }, label = i18n.tr("Shortcut"))
        }

        // Only a Proxy scroll request attaches relocateOnInit to this section; otherwise a plain
        // Modifier is used.
        CollapsibleSection(
            i18n.tr("Proxy"),
            expanded == Section.Proxy,
            if (scrollToField == Fields.Proxy) Modifier.relocateOnInit() else Modifier,
            onClick = { toggle(Section.Proxy) },
        ) {
            // Labels come from enum names, lowercased with the first letter capitalised before
            // translation; for example, SOCKS becomes Socks. The value stays the raw name, so
            // valueOf can read it back.
            RadioButtonGroup(
                ProxyType.entries.map { RadioItem(i18n.tr(it.name.lowercase().replaceFirstChar(Char::uppercase)), it.name) },
                settings.proxy.type.name,
                { type ->
                    val proxyType = ProxyType.valueOf(type)
                    // Type and enabled change in one update, so enabled is false exactly when the
                    // type is DISABLED.
                    settingsManager.settings.update { it.copy(proxy = it.proxy.copy(type = proxyType, enabled = proxyType != ProxyType.DISABLED)) }
                },
                Modifier.padding(horizontal = APP_HORIZONTAL_PADDING),
            )
            // These fields appear for HTTP and SOCKS. The content is remembered per settings
            // manager, so it is not rebuilt on every recomposition. It still sees fresh settings
            // because it gets the State, not the value.
            AnimatedVisibility(
                settings.proxy.type == ProxyType.HTTP || settings.proxy.type == ProxyType.SOCKS,
                content = remember(settingsManager) { ProxySectionAnimatedContent(i18n, settingsState, settingsManager, savedPassword) },
            )
            // A proxy configuration address is asked for only in AUTOMATIC mode.
            AnimatedVisibility(settings.proxy.type == ProxyType.AUTOMATIC) {
                Input(settings.proxy.configurationUrl, Modifier.padding(horizontal = APP_HORIZONTAL_PADDING), { url ->
                    settingsManager.settings.update { it.copy(proxy = it.proxy.copy(configurationUrl = url)) }
                }, label = i18n.tr("Proxy configuration URL"))
            }
            // SYSTEM mode offers no fields, only a link that asks the OS integration to open its
            // proxy settings.
            AnimatedVisibility(settings.proxy.type == ProxyType.SYSTEM) {
                LinkButton(i18n.tr("Open system proxy settings"), { osIntegration.openSystemProxySettings() }, Modifier.padding(horizontal = APP_HORIZONTAL_PADDING))
            }
        }

        // The link appears only when the collected disk usage lists at least one leftover IDE
        // directory.
        if (diskUsage.leftoverIDEDirectoryInfo.isNotEmpty()) {
            LinkButton(i18n.tr("Leftover IDE directories"), { navigator.navigate(Screen.LeftoverIDEDirectories) })
        }
        // The links get the statistics manager, the self settings counter and an open-by-mouse
        // event.
        SettingsLinks(i18n, statisticsManager, Counters.UI.SelfSettings, EventAction.Open + EventGenerator.Mouse)
        LinkButton(i18n.tr("Third-party software"), { navigator.navigate(Screen.ThirdParty) })
        LinkButton(i18n.tr("Show log file"), { osIntegration.openLogFile() })
        // Developer screens show on snapshot builds, or on any build when internal mode is on in
        // the settings.
        if (Build.isSNAPSHOT || settings.internal.enabled) {
            LinkButton(i18n.tr("Kitchen sink"), { navigator.navigate(Screen.KitchenSink) })
            LinkButton(i18n.tr("Test what's new"), { navigator.navigate(Screen.TestWhatsNew) })
        }
        SecondaryText(Build.version.toString())
    }
}

/**
 * The main account (jba): log in, or the logged in account with log out, and the other accounts to switch to; the
 * organization's account with leave; the Space accounts with log out, and log in to a Space organization by its address.
 */
@Composable
private fun AccountsSection() {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val accountManager = LocalAccountManager.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    // The jba provider. Its primary account, account list and auth state are collected below,
    // while allAccounts holds the accounts of the account manager as a whole.
    val jba = accountManager.jba
    val account by jba.primaryAccount.collectAsState()
    val accounts by jba.accounts.collectAsState()
    val authState by jba.authState.collectAsState()
    val allAccounts by accountManager.accounts.collectAsState()
    // This state is handed to the authenticating card content and read below to decide whether the
    // troubleshooting help shows.
    val troubleshootingState = remember { mutableStateOf(false) }
    var spaceUrl by rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING)) {
        // The waiting card shows only while the auth state says a browser was opened.
        AnimatedVisibility(authState == AuthState.OPENED_BROWSER) {
            Column {
                with(AuthenticatingCardContent(troubleshootingState)) { invoke() }
                if (troubleshootingState.value) AuthTroubleshooting(jba)
            }
        }
        // The value is copied to a local because a delegated property cannot be smart cast to
        // non-null.
        val active = account
        if (active == null) {
            Button(text = i18n.tr("Log in"), onClick = { scope.launch { LoginCoroutine(statisticsManager, jba)() } })
        } else {
            AccountRow(active.userInfo.fullName, active.userInfo.email) {
                LogoutButtonContent(i18n, jba, statisticsManager, active)()
            }
            // Each other account of the provider becomes a link, labelled with its email, that
            // switches to it. The primary account is left out by id.
            accounts.filter { it.id != active.id }.forEach { other ->
                LinkButton(other.userInfo.email, { scope.launch { SwitchAccountCoroutine(jba, other)() } })
            }
        }
        // Organization accounts are picked out of all accounts by type.
        allAccounts.filterIsInstance<ToolboxEnterpriseAccount>().forEach { organization ->
            AccountRow(organization.userInfo.fullName, organization.provider.displayName) {
                Button(text = i18n.tr("Leave organization"), onClick = {
                    enterpriseConfigManager.launch {
                        // Logout runs first, and leaveOrganization runs only after it returns, in
                        // the same coroutine. If logout throws, the organization is not left.
                        organization.provider.logout(organization)
                        enterpriseConfigManager.leaveOrganization()
                    }
                })
            }
        }
        allAccounts.filterIsInstance<SpaceAccount>().forEach { spaceAccount ->
            AccountRow(spaceAccount.userInfo.fullName, spaceAccount.userInfo.instanceUrl) {
                Button(text = i18n.tr("Log out"), onClick = { scope.launch { spaceAccount.provider.logout(spaceAccount) } })
            }
        }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(1.unit)) {
            Input(spaceUrl, Modifier.weight(1f), { spaceUrl = it }, label = i18n.tr("Space organization URL"))
            // The button is disabled while the address is blank. The Space provider is built from
            // the typed address only when the button is clicked.
            Button(text = i18n.tr("Log in to Space"), onClick = { scope.launch { accountManager.space(spaceUrl).login() } }, enabled = spaceUrl.isNotBlank())
        }
    }
}

/** Shows what's new for an HTML text typed in, to try the what's new view. */
@Composable
fun TestWhatsNew() {
    val i18n = LocalI18n.current
    // The text is saveable, so the typed HTML survives recreation. Each change builds a fresh
    // WhatsNew and renders it below.
    var html by rememberSaveable { mutableStateOf("") }
    View {
        Input(html, Modifier, { html = it }, label = i18n.tr("HTML"))
        compose.components.WhatsNew(WhatsNew(html))
    }
}
