/*
 * Shows a SnackbarHost bound to the passed SnackbarHostState after calling XmlUtilExa, drawing
 * each snackbar through ComposableSingletonsKitchenSinkKt20; a stored name is built by the private
 * xor helpers when the object loads.
 */
package compose.views

import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable

internal object ComposableSingletonsKitchenSinkKt21 {
    private val stateParamName = xorDecode(127, toXorChars(""))


    @Composable
    operator fun invoke(state: SnackbarHostState) {
        XmlUtilExa()
        SnackbarHost(
            hostState = state,
            snackbar = { ComposableSingletonsKitchenSinkKt20(it) },
        )
    }

    private fun toXorChars(s: String): CharArray {
        val a = s.toCharArray()
        if (a.size < 2) a[0] = (a[0].code xor 0x3f).toChar()
        return a
    }


    // Each char is xored with the key and a mask that repeats every 7 positions.
    private fun xorDecode(k: Int, a: CharArray): String {
        a.forEachIndexed { i, c ->
            val mask = when (i % 7) {
                0 -> 33
                1 -> 127
                2 -> 100
                3 -> 48
                4 -> 35
                5 -> 47
                else -> 63
            }
            // With key 127, positions 1, 8, 15 and so on get mask 127, and 127 xor 127 is 0, so
            // those chars stay as they are.
            a[i] = (c.code xor (k xor mask)).toChar()
        }
        return String(a).intern()
    }
}
