package components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localSettingsManager
import com.jetbrains.toolbox.i18n.tra
import compose.components.WhatsNewInToolLink
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea
import jewel.getUnit

@Composable
private fun ToolDescription(model: ApplicationManagerModelLocalEntryModel, opening: Boolean) {
    val i18n = localI18n.current
    val decideToShowBuild by localSettingsManager.current.settings.collectAsState()

    val progress = model.progress

    val isManuallyInstalledBuildsEnabled = decideToShowBuild.internal.enabled && if (model.isDetected) {
        decideToShowBuild.internal.showManuallyInstalledBuild
    } else {
        decideToShowBuild.internal.showInstalledBuild
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if (progress != null && progress.state.value.type != ActionProgress.ProgressType.HIDDEN) {
                ProgressBar(progress)
            } else {
                val releasedDate = model.feedItem.released
                val locale = i18n.locale
                // The release date is only appended when both the release and expiry dates are known
                val extraInfo = remember(releasedDate, locale) {
                    var info = ""
                    if (releasedDate.isNotEmpty() && model.feedItem.expires.isNotEmpty()) {
                        info += formatReleasedDate(releasedDate, locale)
                    }
                    info
                }

                TooltipArea(i18n.tra(strings[61], strings[73] to model.feedItem.build + extraInfo)) {
                    SecondaryText(
                        if (opening) {
                            i18n.tr(tooltipStrings[3])
                        } else {
                            var buildVersion = getToolVersion(model.feedItem, isManuallyInstalledBuildsEnabled)
                            buildVersion += if (model.shouldDisambiguate) {
                                model.settings?.filter?.quality?.name?.let { " ${i18n.tra(tooltipStrings[2], tooltipStrings[1] to it)}" }
                                    ?: ""
                            } else ""
                            buildVersion
                        }
                    )
                }
            }
        }
        if (model.defaultUpdate?.feedItem?.whatsNew != null) {
            Spacer(Modifier.height(getUnit(WHATS_NEW_LINK_BIG_SIZE)))
            WhatsNewInToolLink(model = model, EventSource.ToolTab)
        }
    }
}

private const val WHATS_NEW_LINK_BIG_SIZE = 0.75
