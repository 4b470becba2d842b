package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference

/** The C library of the system (only the functions the project calls). */
interface LibC : Library {
    /** glibc only: its version, e.g. "2.35". */
    fun gnu_get_libc_version(): String

    /** BSD/macOS: reads a system value by name (size_t lengths are 64 bit). */
    fun sysctlbyname(name: String, oldp: IntByReference?, oldlenp: LongByReference?, newp: Pointer?, newlen: Long): Int

    companion object {
        val INSTANCE: LibC by lazy { Native.load("c", LibC::class.java) }
    }
}
