/*
 * Parses one argument array and checks how the command line sorts it into flags, options with
 * values and plain arguments. It also checks the fallbacks for a bad number and a missing value.
 */
package com.jetbrains.toolbox

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CommandLineTest {
    @Test
    fun `options, valued options and plain arguments are told apart`() {
        // The value after --install becomes the target. The URL-like item is the only plain
        // argument left.
        val line = CommandLine(arrayOf("--debug", "--install", "/opt/tools", "--wait-for-pid=42", "proto://open?x=1"))
        assertTrue(line.isDebug)
        assertTrue(line.isInstallMode)
        assertFalse(line.isMinimize)
        assertEquals("/opt/tools", line.installTarget)
        assertEquals(42L, line.waitForPid)
        assertEquals(listOf("proto://open?x=1"), line.arguments)

        // A pid that is not a number falls back to 0. A trailing --install with nothing after it
        // leaves an empty target.
        val bad = CommandLine(arrayOf("--wait-for-pid=none", "--install"))
        assertEquals(0L, bad.waitForPid)
        assertTrue(bad.isInstallMode)
        assertEquals("", bad.installTarget)

        // The option that follows --install is read as a flag, not as the install target.
        val bare = CommandLine(arrayOf("--install", "--minimize"))
        assertTrue(bare.isMinimize)
        assertEquals("", bare.installTarget)
    }
}
