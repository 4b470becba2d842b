/*
 * Wraps a pointer-sized native slot that native calls can fill with an error pointer, and turns a
 * non-null result into a GError.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.ByReference

class GErrorByRef : ByReference(Native.POINTER_SIZE) {

    init {
        // The slot starts at null so that reading it when no error was set returns null.
        pointer.setPointer(0L, Pointer.NULL)
    }

    val value: GError?
        get() {
            val errorPointer = pointer.getPointer(0L)
            if (errorPointer == null || errorPointer == Pointer.NULL) {
                return null
            }

            return GError(errorPointer).apply { read() }
        }
}
