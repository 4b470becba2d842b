/*
 * Checks that a URL-encoded data URL turns back into its exact bytes.
 */
package com.jetbrains.toolbox

import kotlin.test.Test
import kotlin.test.assertContentEquals

class DataUrlTest {
    @Test
    fun `URL-encoded data keeps its bytes and plus signs`() {
        val url = DataUrl("image/png", false, "%89PNG+%0D%0A")
        // %89 becomes the single byte 0x89 and %0D%0A become 13 and 10. The plus sign stays a
        // literal '+' byte and does not become a space.
        assertContentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), '+'.code.toByte(), 13, 10), url.rawData())
    }
}
