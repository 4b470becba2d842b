package com.jetbrains.toolbox.interop

import com.sun.jna.Callback

/** Called by native code when the system switches between light and dark appearance. */
fun interface ThemeCallback : Callback {
    fun invoke(isSystemDark: Boolean)
}
