package unnamed

import com.sun.jna.Callback

/**
 * Keeps strong references to native callbacks so they are not garbage collected.
 */
object NativeCallbackHolder {
    private val nativeCallbacks: MutableList<Callback> = mutableListOf()

    fun <T : Callback> hold(callback: T): T {
        nativeCallbacks.add(callback)
        return callback
    }

    fun drop(callback: Callback): Boolean {
        return nativeCallbacks.remove(callback)
    }
}
