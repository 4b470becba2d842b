/*
 * Combines the user's theme setting with the last system darkness reported by a native callback
 * into one dark-theme flag held in Compose state. Setting changes arrive through a coroutine
 * collecting settings, system changes arrive through the callback, and both re-run evaluateTheme.
 */
package com.jetbrains.toolbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.interop.ThemeCallback

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class ThemeManagerImpl(private val settingsManager: SettingsManager) : ThemeManager {
    private val isDarkThemeState: MutableState<Boolean> = mutableStateOf(false)

    override val isDarkTheme: Boolean
        get() = isDarkThemeState.value

    private fun setDarkTheme(isDark: Boolean) {
        this.isDarkThemeState.value = isDark
    }

    /**
     * Starts false, so Auto shows light until the callback first reports.
     */
    private var systemIsDark: Boolean = false

    init {
        // Sets the flag from the current setting before the collector starts.
        evaluateTheme(settingsManager.settings.value.ui.theme)

        settingsManager.launch {
            settingsManager.settings.collect {
                evaluateTheme(it.ui.theme)
            }
        }
    }

    internal fun evaluateTheme(userSelectedTheme: Theme) {
        setDarkTheme(
            when (userSelectedTheme) {
                Theme.Light -> false
                Theme.Dark -> true
                // Auto uses the cached system value, so Auto with systemIsDark true gives dark.
                Theme.Auto -> systemIsDark
            }
        )
    }

    override val nativeThemeCallback: ThemeCallback =
        ThemeCallback { isSystemDark: Boolean ->
            systemIsDark = isSystemDark

            evaluateTheme(settingsManager.settings.value.ui.theme)
        }
}
