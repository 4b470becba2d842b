package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import components.layout.View
import compose.jewel.Container
import jewel.Button
import jewel.unit
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen
import org.jsoup.Jsoup

/**
 * The end user agreement, shown before anything else until it is accepted. Accepting it opens the main
 * screen; declining it is handed to [endUserAgreementManager], which ends the application.
 */
@Composable
fun EndUserAgreement(endUserAgreementManager: EndUserAgreementManager) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    View(footer = {
        Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
            Button(text = i18n.tr("Accept"), onClick = {
                endUserAgreementManager.accepted = true
                navigator.navigate(Screen.Main)
            }, isDefault = true)
            Button(text = i18n.tr("Decline"), onClick = { endUserAgreementManager.accepted = false })
        }
    }) {
        Text(i18n.tr("End User Agreement"), style = MaterialTheme.typography.h6)
    }
}

/**
 * The license agreement of a tool that is about to be installed: accepting it installs the tool, declining
 * it goes back.
 */
@Composable
fun LicenseAgreement(toolAndItem: ToolAndItem) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val applicationManager = LocalApplicationManager.current
    val item = toolAndItem.item
    val licenseAgreement = item.licenseAgreement
    View(footer = {
        Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
            Button(text = i18n.tr("Accept"), onClick = {
                applicationManager.launch {
                    if (licenseAgreement != null) applicationManager.acceptLicenseAgreement(licenseAgreement)
                    applicationManager.installApplication(item.applicationType, item.build)
                }
                navigator.navigate(Screen.Main)
            }, isDefault = true)
            Button(text = i18n.tr("Decline"), onClick = { navigator.back() })
        }
    }) {
        Text(item.name, style = MaterialTheme.typography.h6)
        if (licenseAgreement != null) {
            Container(Jsoup.parse(licenseAgreement.fullHtml).body().childNodes())
        }
    }
}
