package compose.views.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Link
import compose.components.LinkButton
import compose.components.Loader
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea
import compose.navigation.Navigator
import jewel.Input
import jewel.Label
import jewel.unit
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n
import unnamed.REPORT_ISSUE_URL
import unnamed.WARNING_TEXT_COLOR

/** Empty space of the given height and width. */
@Composable
fun Space(vertical: Dp = 0.dp, horizontal: Dp = 0.dp) {
    Spacer(Modifier.height(vertical).width(horizontal))
}

/** A plain text of the body style. */
@Composable
fun SimpleText(text: String) {
    Text(text, style = MaterialTheme.typography.body2)
}

enum class BannerType { ERROR, WARNING }

/** A message on a tinted band: a warning, or an error in the error colour. */
@Composable
fun Banner(text: String, icon: BannerType = BannerType.WARNING) {
    val color = if (icon == BannerType.ERROR) MaterialTheme.colors.error else WARNING_TEXT_COLOR.current()
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(0.5.unit)).background(color.copy(alpha = 0.12f)).padding(1.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(androidx.compose.material.icons.Icons.Default.Warning, null, Modifier.padding(end = 1.unit), tint = color)
        Text(text, style = MaterialTheme.typography.body2)
    }
}

/** The link to report an issue, under a banner that tells of a problem. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun BadgeReportIssue(navigator: Navigator) {
    Link(tr("Report an issue"), url = REPORT_ISSUE_URL)
}

/** A button that shows only [icon], with [tooltip] on hover. */
@Composable
fun IconButton(icon: ImageVector, tooltip: String, onClick: () -> Unit) {
    TooltipArea(tooltip) {
        jewel.IconButton(icon, contentDescription = tooltip, onClick = onClick)
    }
}

/** The icons of the settings; DeleteForever is drawn with the material Delete icon. */
object Assets {
    object Icons {
        object Default {
            val DeleteForever: ImageVector get() = androidx.compose.material.icons.Icons.Default.Delete
        }
    }
}

/** [bytes] as a size for people to read, e.g. "1.5 GB". */
@Suppress("UNUSED_PARAMETER")
fun prettyByteSize(bytes: Long, i18n: I18n): String = humanFileSize(bytes, 1)

/** Shown while the user logs in in the browser; its link shows or hides the troubleshooting help. */
@Composable
fun AuthenticatingCard(toggleTroubleshooting: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 1.unit), verticalArrangement = Arrangement.spacedBy(1.unit)) {
        Loader(tr("Waiting for the browser…"))
        LinkButton(tr("Troubleshooting"), toggleTroubleshooting)
    }
}

@Composable
private fun tr(text: String) = com.jetbrains.toolbox.demo.LocalI18n.current.tr(text)

/** Shows or hides the troubleshooting help of the authenticating card. */
fun ToggleTroubleshootingAction(troubleshootingState: MutableState<Boolean>): () -> Unit = {
    troubleshootingState.value = !troubleshootingState.value
}

/** Logs [account] out of the JetBrains Account provider. */
fun LogoutClickAction(jba: JetBrainsAccountProvider, statisticsManager: StatisticsManager, account: JetBrainsAccount): () -> Unit = {
    jba.launch { LogoutCoroutine(statisticsManager, jba, account)() }
}

/** While the browser login waits: copies the address to sign in by hand, or cancels the login. */
@Composable
fun AuthTroubleshooting(jba: JetBrainsAccountProvider) {
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    Row(horizontalArrangement = Arrangement.spacedBy(2.unit)) {
        LinkButton(tr("Copy the sign-in address"), { scope.launch { jba.getManualAuthUrl()?.let { clipboard.setText(AnnotatedString(it)) } } })
        LinkButton(tr("Cancel login"), jba::cancelLogin)
    }
}

/** An account: its avatar, [name] with [detail] under it, and [action] at the end. */
@Composable
fun AccountRow(name: String, detail: String, action: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(1.unit)) {
        AccountAvatarContent(name, detail)()
        Column(Modifier.weight(1f)) {
            Text(name)
            SecondaryText(detail)
        }
        action()
    }
}

/** The label of the proxy's address field. */
fun ProxySectionLabelContent(i18n: I18n): @Composable RowScope.() -> Unit = {
    Label(i18n.tr("Proxy"))
}

/** The proxy's host, port, user name and password; each edit is stored in the settings at once. */
fun ProxySectionFieldContent(
    i18n: I18n,
    settingsState: State<SelfSettings>,
    settingsManager: SettingsManager,
    savedPassword: MutableState<String>,
): @Composable RowScope.() -> Unit = {
    val proxy = settingsState.value.proxy
    Column {
        Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
            Input(proxy.host, Modifier.weight(1f), { host ->
                settingsManager.settings.update { it.copy(proxy = it.proxy.copy(host = host)) }
            }, label = i18n.tr("Host"))
            Input(if (proxy.port == 0) "" else proxy.port.toString(), Modifier.width(10.unit), { port ->
                settingsManager.settings.update { it.copy(proxy = it.proxy.copy(port = port.toIntOrNull() ?: 0)) }
            }, label = i18n.tr("Port"))
        }
        Row(Modifier.padding(top = 1.unit), horizontalArrangement = Arrangement.spacedBy(1.unit)) {
            Input(proxy.auth.username, Modifier.weight(1f), { username ->
                settingsManager.settings.update { it.copy(proxy = it.proxy.copy(auth = it.proxy.auth.copy(username = username))) }
            }, label = i18n.tr("Login"))
            Input(savedPassword.value, Modifier.weight(1f), { password ->
                savedPassword.value = password
                settingsManager.settings.update { it.copy(proxy = it.proxy.copy(auth = it.proxy.auth.copy(password = password))) }
            }, label = i18n.tr("Password"), isPassword = true)
        }
    }
}
