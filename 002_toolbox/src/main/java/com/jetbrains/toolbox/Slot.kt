package com.jetbrains.toolbox

/** The listening side of a [Signal]: registers handlers and removes them again. */
interface Slot<T> {
    operator fun invoke(handler: suspend (T) -> Unit): Subscription<T>

    fun remove(subscription: Int)
}

/** A handler registered in [slot] under [id]; closing it removes the handler. */
class Subscription<T>(val slot: Slot<T>, val id: Int) : AutoCloseable {
    override fun close() = slot.remove(id)
}
