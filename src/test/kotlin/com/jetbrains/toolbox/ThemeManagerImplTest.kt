package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.UISettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Checks that the window's dark flag follows the theme setting as it changes. On Auto, the flag
 * follows what the system reports through the native callback. The settings come from a state flow
 * that the test sets by hand.
 */
class ThemeManagerImplTest {
    /**
     * With Unconfined, work launched in this scope runs at once in the thread that changes the
     * flow, so each check can follow its assignment without waiting.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val flow = MutableStateFlow(settingsWith(Theme.Light))
    /**
     * Only settings is backed. Reading any other member throws NotImplementedError.
     */
    private val settingsManager = object : SettingsManager, CoroutineScope by scope {
        override val settings = flow
        override val onModalActionProgress: Slot<String> get() = TODO()
        override val onModalActionFinished: Slot<Unit> get() = TODO()
        override val onProxyCredentialsRequired: Slot<String> get() = TODO()
        override val proxyPassword: String get() = TODO()
        override val proxyCredentialsRequired: Signal<String> get() = TODO()
    }

    // SelfSettings() fails here (its update part holds an empty hidden string table); the theme reads only `ui`.
    private fun settingsWith(theme: Theme): SelfSettings {
        // allocateInstance builds the object without running a constructor or field initializers.
        // The test then fills in only ui.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val allocate = unsafe.javaClass.getMethod("allocateInstance", Class::class.java)
        return (allocate.invoke(unsafe, SelfSettings::class.java) as SelfSettings).apply { ui = UISettings(theme = theme) }
    }

    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun `the window is dark as the theme setting says, and as the system on Auto`() {
        val themes = ThemeManagerImpl(settingsManager)
        assertFalse(themes.isDarkTheme)
        flow.value = settingsWith(Theme.Dark)
        assertTrue(themes.isDarkTheme)
        flow.value = settingsWith(Theme.Auto)
        // On Auto, the flag follows the system, which has reported nothing dark yet.
        assertFalse(themes.isDarkTheme)
        // The system now reports dark, so Auto turns dark.
        themes.nativeThemeCallback.invoke(true)
        assertTrue(themes.isDarkTheme)
        flow.value = settingsWith(Theme.Light)
        // An explicit Light wins over the system's dark report.
        assertFalse(themes.isDarkTheme)
    }
}
