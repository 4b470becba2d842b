/*
 * Checks that onChange reports each new value of a state flow together with the value before it.
 * The current value, which the flow replays on subscription, must not be reported by itself.
 */
package com.jetbrains.toolbox.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

class FlowKtTest {
    @Test
    fun `onChange hears each change with the old value and not the value the flow replays`() = runBlocking {
        val flow = MutableStateFlow(1)
        val heard = mutableListOf<Pair<Int, Int>>()
        // Starting undispatched on Unconfined subscribes at once, before the value is set to 2.
        val job = launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { flow.onChange { old, new -> heard += old to new } }

        flow.value = 2
        // Lets the collector handle the change before the job is cancelled.
        yield()
        job.cancel()

        // Only the change from 1 to 2 is heard. The initial 1 alone is not reported.
        assertEquals(listOf(1 to 2), heard)
    }
}
