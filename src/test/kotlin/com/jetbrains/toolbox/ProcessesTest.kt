/*
 * Checks two pieces of process handling: waiting on a real child process by pid, with and without
 * killing it, and splitting a process's byte output into decoded lines.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.processes.ProcessOutputDecoder
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ProcessesTest {
    @Test
    fun `waiting for a running pid gives up after the given milliseconds, or kills it`() {
        // The test needs a sleep command on the path, and 60 seconds outlasts both waits.
        val child = ProcessBuilder("sleep", "60").start()
        try {
            val started = System.nanoTime()
            // Without the kill flag, a process still alive after 300 ms makes the wait throw.
            assertFailsWith<ResultException> { Processes.waitForPid(Pid(child.pid()), 300, false) }
            val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
            // The lower bound proves the wait lasted its full time. The upper bound leaves room
            // for a slow machine.
            assertTrue(elapsedMs in 300 until 10_000, "waited $elapsedMs ms")
            assertTrue(child.isAlive)

            // With the kill flag set, even a 1 ms wait ends with the child gone.
            Processes.waitForPid(Pid(child.pid()), 1, true)
            assertTrue(child.waitFor(10, TimeUnit.SECONDS))
        } finally {
            // This runs on every path, so no sleeping child outlives the test.
            child.destroyForcibly()
        }
    }

    @Test
    fun `process output comes in lines, with malformed bytes replaced`() {
        val lines = mutableListOf<String>()
        // Each decoded line goes to the callback through a 64-character buffer.
        val decoder = ProcessOutputDecoder(Charsets.UTF_8, CharBuffer.allocate(64)) { lines += it }
        decoder.decode(ByteBuffer.allocate(64).put("ok\n".toByteArray()).put(0xFF.toByte()))
        decoder.end(ByteBuffer.allocate(64))
        // The line keeps its newline. The lone 0xFF, not valid UTF-8, comes out as U+FFFD once end
        // flushes the rest.
        assertEquals(listOf("ok\n", "\uFFFD"), lines)
    }
}
