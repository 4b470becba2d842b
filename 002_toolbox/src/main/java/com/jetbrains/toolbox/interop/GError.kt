package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

/** GLib's GError: error domain, code and message. */
@Structure.FieldOrder("domain", "code", "message")
class GError(pointer: Pointer) : Structure(pointer) {
    @JvmField var domain: Int = 0
    @JvmField var code: Int = 0
    @JvmField var message: String? = null
}
