// STUB: stand-in for the application's own native Windows helper library, which is outside code that can't be
// had here. A plain stand-in with only the members the project calls: tray balloons and the enumeration of
// Visual Studio instances are not rebuilt.
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.WString
import org.tinylog.kotlin.Logger

object NativeInteropWin32 {
    /** Shows a balloon notification on the tray icon [trayIcon]; here only logged. */
    fun showNotification(trayIcon: Pointer?, title: WString, text: WString) {
        Logger.info("Notification: $title: $text")
    }

    /**
     * Calls [onInstance] with id, name, path and registry hive of each Visual Studio 2017+ instance. The
     * native enumeration is not rebuilt: it finds none.
     */
    @Suppress("UNUSED_PARAMETER")
    fun enumerateVisualStudio2017PlusInstances(onInstance: (WString, WString, WString, WString) -> Unit) {
    }
}
