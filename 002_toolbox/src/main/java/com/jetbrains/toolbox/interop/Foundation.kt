package com.jetbrains.toolbox.interop

import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

/**
 * Calls into the Objective-C runtime of macOS: classes by name, messages by selector name. Messages go through
 * objc_msgSend with fixed (not variadic) arguments, as Apple's arm64 calling convention needs.
 */
object Foundation {
    private val objc: NativeLibrary by lazy { NativeLibrary.getInstance("objc") }
    private val getClassFunction: Function by lazy { objc.getFunction("objc_getClass") }
    private val registerNameFunction: Function by lazy { objc.getFunction("sel_registerName") }
    private val msgSend: Function by lazy { objc.getFunction("objc_msgSend") }

    init {
        // NSString and the other Foundation classes live in the Foundation framework, loaded on first use
        NativeLibrary.getInstance("Foundation")
    }

    fun getClass(className: String): Pointer? = getClassFunction.invoke(Pointer::class.java, arrayOf(className)) as Pointer?

    private fun selector(name: String): Pointer? = registerNameFunction.invoke(Pointer::class.java, arrayOf(name)) as Pointer?

    /** Sends [selector] with [args] to [receiver] (an object or a class) and returns the object result, if any. */
    fun invoke(receiver: Pointer?, selector: String, vararg args: Any?): Pointer? =
        msgSend.invoke(Pointer::class.java, arrayOf(receiver, selector(selector), *args)) as Pointer?

    /** A new NSString with the text of [text]. */
    fun nsString(text: String): Pointer? =
        invoke(invoke(getClass("NSString"), "alloc"), "initWithUTF8String:", text)
}
