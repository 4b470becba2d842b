package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap

import org.tinylog.kotlin.Logger

class Signal<T> {
    private val listeners = ConcurrentHashMap<Int, suspend (T) -> Unit>()
    private var listenerId = 0

    /**
     * Registers and removes listeners of this signal.
     */
    val slot: Slot<T> = object : Slot<T> {
        override fun invoke(handler: suspend (T) -> Unit): Subscription<T> {
            val id = listenerId
            listeners[listenerId++] = handler
            return Subscription(this, id)
        }

        override fun remove(subscription: Int) {
            listeners.remove(subscription)
        }
    }

    // A failing listener is logged and does not stop the remaining ones
    suspend operator fun invoke(value: T) = listeners.forEach {
        try {
            it.value(value)
        } catch (e: Throwable) {
            Logger.error(e, "${e.message}")
        }
    }
}
