/*
 * Checks that one listener throwing does not keep the signal from the other listeners. It also
 * checks that closing a subscription stops its delivery.
 */
package com.jetbrains.toolbox

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class SignalTest {
    @Test
    fun `a failing listener does not stop the others and a closed subscription hears no more`() = runBlocking {
        val signal = Signal<Int>()
        val heard = mutableListOf<String>()
        // This listener throws on every value, so both signals must survive it.
        signal.slot { error("listener fails: $it") }
        val first = signal.slot { heard += "first $it" }
        signal.slot { heard += "second $it" }

        signal(1)
        first.close()
        signal(2)

        // Sorting makes the check independent of the order in which listeners are called.
        assertEquals(listOf("first 1", "second 1", "second 2"), heard.sorted())
    }
}
