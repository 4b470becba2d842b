package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.ThemeCallback

/** Whether the window is shown dark, from the user's theme setting and the system's theme. */
interface ThemeManager {
    val isDarkTheme: Boolean

    /** Told by the platform whenever the system's theme changes between light and dark. */
    val nativeThemeCallback: ThemeCallback
}
