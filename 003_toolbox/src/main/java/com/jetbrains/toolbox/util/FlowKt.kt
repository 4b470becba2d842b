@file:JvmName("FlowKt")

package com.jetbrains.toolbox.util

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect

/**
 * Calls an operation when the value of the flow changes.
 *
 * @param T the type of the [StateFlow] values
 * @param operation a function called when the value changes. It is passed the old value and the new one.
 */
suspend inline fun <T> StateFlow<T>.onChange(crossinline operation: suspend (old: T, new: T) -> Unit) {
    var previous = value

    collect {
        if (it == previous) return@collect // the current value, replayed to this collector
        operation(previous, it)
        previous = it
    }
}
