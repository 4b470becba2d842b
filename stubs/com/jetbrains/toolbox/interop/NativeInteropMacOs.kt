// STUB: stand-in for the application's own native macOS helper library, which is outside code that can't be
// had here. A small working replacement with only the members the project calls: what the system's own
// libraries can do is done through them (JNA); updating the Dock is not rebuilt.
package com.jetbrains.toolbox.interop

import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import org.tinylog.kotlin.Logger

object NativeInteropMacOs {
    /** True when this process runs translated (an x86-64 build on Apple silicon). */
    fun processIsTranslated(): Boolean = try {
        val translated = IntByReference(0)
        val size = LongByReference(4)
        LibC.INSTANCE.sysctlbyname("sysctl.proc_translated", translated, size, null, 0) == 0 && translated.value == 1
    } catch (t: Throwable) {
        false
    }

    /** Lets the application's window come to the front (activates the application). */
    fun allowActivation() {
        try {
            val application = Foundation.invoke(Foundation.getClass("NSApplication"), "sharedApplication")
            Foundation.invoke(application, "activateIgnoringOtherApps:", true)
        } catch (t: Throwable) {
            Logger.warn(t, "Could not activate the application")
        }
    }

    /**
     * Points a Dock item at [dockedPath] to [newPath]. Not rebuilt: reports that nothing changed, so the
     * caller doesn't restart the Dock.
     */
    @Suppress("UNUSED_PARAMETER")
    fun updateDockedAppPathMac(dockedPath: String, newPath: String): Boolean = false
}
