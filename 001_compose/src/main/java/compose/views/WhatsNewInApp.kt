package compose.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.datamodel.WhatsNew
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalUpdateManager
import components.layout.View
import jewel.Button
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import views.MainUpdateClick

/** What is new in the available update of this application, with the button that installs it. */
@Composable
fun WhatsNewInLatestApp() {
    val i18n = LocalI18n.current
    val updateManager = LocalUpdateManager.current
    val updateInfo by updateManager.status.collectAsState()
    View(
        visible = updateInfo.isUpdateAvailable,
        footer = { Button(text = i18n.tr("Update"), onClick = { GlobalScope.launch { MainUpdateClick(updateManager)() } }, isDefault = true) },
    ) {
        updateInfo.availableVersionChangelog?.let { compose.components.WhatsNew(it) }
    }
}

/** What is new in the running version of this application. */
@Composable
fun WhatsNewInCurrentApp(whatsNew: WhatsNew) {
    View {
        compose.components.WhatsNew(whatsNew)
    }
}
