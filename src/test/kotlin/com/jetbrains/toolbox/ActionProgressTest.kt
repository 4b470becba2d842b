/*
 * Drives one cancellable progress through its whole life: advancing against a total, cancelling,
 * and finishing. The cancel listeners and the finish wait show how the progress behaves for
 * callers who subscribe before and after each step.
 */
package com.jetbrains.toolbox

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ActionProgressTest {
    @Test
    fun `progress advances, cancels once and finishes on close`() = runBlocking {
        val progress = ProgressManager().createProgress("Installing", ActionProgress.ProgressType.NORMAL, cancellable = true)
        // The reset sets the total to 200 units, so each advance counts against 200.
        progress.reset(ActionProgress.ProgressType.NORMAL, 200, "Downloading")
        progress.advance(50)
        // 50 of 200 units gives 50 / 200 = 0.25.
        assertEquals(0.25f, progress.value.value)
        progress.advance(500)
        // The total is now 50 + 500 = 550, past the 200 units, yet the value stops at 1.
        assertEquals(1f, progress.value.value)

        var cancels = 0
        progress.onCanceled { cancels++ }
        // The second cancel must not call the first listener again.
        progress.cancel()
        progress.cancel()
        progress.onCanceled { cancels++ }
        // One call comes from the first listener. The other comes from the listener added after
        // the cancel, which runs at once.
        assertEquals(2, cancels)
        assertTrue(progress.state.value.isCanceled)

        // The timeout makes the test fail rather than hang if close never ends the wait.
        val finished = async { withTimeout(5_000) { progress.awaitFinish() } }
        progress.close()
        finished.await()
        assertTrue(progress.state.value.isFinished)
    }
}
