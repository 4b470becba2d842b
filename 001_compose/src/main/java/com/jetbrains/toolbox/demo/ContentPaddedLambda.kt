/*
 * Renders the view for whichever screen the navigator currently holds, inside a saveable state
 * provider keyed by that screen's id, so each screen keeps its own saved UI state. Screens that
 * refer to a tool first look it up in one of the model's tool lists, and draw nothing when no
 * entry matches. The What's New screens call navigator.back() instead of drawing when their
 * changelog is null. The model and the update info are read from Compose State, so a change to
 * either recomposes the chosen view.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder

import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.UpdateInfo

import compose.views.EndUserAgreement
import compose.views.KitchenSink
import compose.views.LeftoverIDEDirectories
import compose.views.LicenseAgreement
import compose.views.ModalAction
import compose.views.ProposeEnterpriseConfig
import compose.views.ProposeInstall
import compose.views.settings.Settings
import compose.views.settings.TestWhatsNew
import compose.views.tools.available.Overview
import compose.views.tools.installed.OtherVersions

import compose.navigation.Navigator
import navigation.Screen

import views.Main
import views.ThirdParty

/**
 * Holds the dependencies the screens need, so the caller can build it and invoke it like a
 * composable lambda with the scaffold's padding.
 */
class ContentPaddedLambda(
    private val stateHolder: SaveableStateHolder,
    private val navigator: Navigator,
    private val endUserAgreementManager: EndUserAgreementManager,
    private val state: State<ModelJson>,
    private val updates: State<UpdateInfo>
) {
    @Composable
    operator fun invoke(contentPadding: PaddingValues) {
        // Because the provider is keyed by screen id, values saved with rememberSaveable under one
        // id are kept apart from other screens and come back when a screen with that id is shown
        // again.
        stateHolder.SaveableStateProvider(navigator.current.value.id, {
            // Shows the view for the current navigation screen
            when (val currentScreen = navigator.current.value) {
                is Screen.Main -> {
                    Main(state.value, updates.value)
                }
                is Screen.Settings -> {
                    Settings(updates.value, currentScreen.scrollToField)
                }
                is Screen.TestWhatsNew -> {
                    TestWhatsNew()
                }
                is Screen.ThirdParty -> {
                    ThirdParty()
                }
                is Screen.InstalledToolSettings -> {
                    // Tools installed via a link are searched in the auto list and all others in
                    // the local list; the manual list is not consulted here, unlike the What's New
                    // branch below.
                    val installedTools =
                        if (currentScreen.installedViaLink) state.value.auto else state.value.local
                    // A match needs both the application type and the channel id; find returns the
                    // first match in list order.
                    val tool = installedTools.find {
                        it.feedItem.applicationType == currentScreen.idAndChannel.applicationId
                                && it.channelId == currentScreen.idAndChannel.channelId
                    }
                    // When no tool matches, this branch draws nothing and stays on the screen
                    // rather than navigating back.
                    if (tool != null) {
                        compose.views.tools.installed.Settings(tool)
                    }
                }
                is Screen.AvailableTool -> {
                    // Available tools are matched by application type alone, with no channel
                    // check.
                    val availableTool = state.value.remote.find {
                        it.feedItem.applicationType == currentScreen.applicationId
                    }
                    if (availableTool != null) {
                        Overview(availableTool)
                    }
                }
                is Screen.ToolVersions -> {
                    val availableTool = state.value.remote.find {
                        it.feedItem.applicationType == currentScreen.applicationId
                    }
                    if (availableTool != null) {
                        OtherVersions(availableTool)
                    }
                }
                is Screen.EndUserAgreement -> {
                    EndUserAgreement(endUserAgreementManager)
                }
                is Screen.KitchenSink -> {
                    KitchenSink()
                }
                is Screen.WhatsNewInInstalledTool -> {
                    // isDetected is tested first, so it selects the manual list even when
                    // installedViaLink is also true; for example isDetected false with
                    // installedViaLink true selects auto, and both false selects local.
                    val installedTools =
                        if (currentScreen.isDetected) state.value.manual
                        else if (currentScreen.installedViaLink) state.value.auto
                        else state.value.local
                    val (applicationId, channelId) = currentScreen.applicationIdAndChannel
                    val tool = installedTools.find {
                        it.feedItem.applicationType == applicationId
                                && it.channelId == channelId
                    }
                    // The found tool is not passed on: the lookup only decides whether to render,
                    // and WhatsNew gets the identifiers and flags straight from the screen.
                    if (tool != null) {
                        compose.views.tools.installed.WhatsNew(
                            currentScreen.toolVersion,
                            currentScreen.applicationIdAndChannel,
                            currentScreen.isDetected,
                            currentScreen.installedViaLink
                        )
                    }
                }
                is Screen.WhatsNewInAvailableTool -> {
                    // With no changelog for this version, the screen pops itself off the navigator
                    // instead of showing an empty page.
                    if (currentScreen.toolVersion.whatsNew == null) {
                        navigator.back()
                    } else {
                        compose.views.tools.available.WhatsNew(currentScreen.toolVersion, currentScreen.applicationId)
                    }
                }
                is Screen.WhatsNewInApp -> {
                    // Only the presence of the available changelog is checked here; the view
                    // itself takes no arguments.
                    if (currentScreen.updateInfo.availableVersionChangelog == null) {
                        navigator.back()
                    } else {
                        compose.views.WhatsNewInLatestApp()
                    }
                }
                is Screen.WhatsNewInCurrentApp -> {
                    val whatsNew = currentScreen.currentFeedItem.whatsNew
                    // Reading whatsNew into a local lets the non-null value be passed directly in
                    // the else branch.
                    if (whatsNew == null) {
                        navigator.back()
                    } else {
                        compose.views.WhatsNewInCurrentApp(whatsNew)
                    }
                }
                is Screen.LeftoverIDEDirectories -> {
                    LeftoverIDEDirectories()
                }
                is Screen.LicenseAgreement -> {
                    LicenseAgreement(currentScreen.toolAndItem)
                }
                is Screen.ProposeInstall -> {
                    ProposeInstall(currentScreen.feedItem)
                }
                is Screen.ProposeEnterpriseConfig -> {
                    ProposeEnterpriseConfig(currentScreen.machineConfig)
                }
                is Screen.ModalAction -> {
                    ModalAction(currentScreen.message)
                }
            }
        })
    }
}
