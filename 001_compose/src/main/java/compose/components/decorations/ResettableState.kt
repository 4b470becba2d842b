package compose.components.decorations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/** A state that returns to [initial] [resetMillis] after it was set to another value. */
@Composable
fun <T> rememberResettableState(initial: T, resetMillis: Long): MutableState<T> {
    val state = remember { mutableStateOf(initial) }
    LaunchedEffect(state.value) {
        if (state.value != initial) {
            delay(resetMillis)
            state.value = initial
        }
    }
    return state
}
