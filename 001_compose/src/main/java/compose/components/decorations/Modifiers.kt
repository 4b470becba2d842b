package compose.components.decorations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/** Keeps in [state] whether the pointer is over this element. */
fun Modifier.hoverable(state: MutableState<Boolean>): Modifier = pointerInput(state) {
    awaitPointerEventScope {
        while (true) {
            when (awaitPointerEvent().type) {
                PointerEventType.Enter -> state.value = true
                PointerEventType.Exit -> state.value = false
            }
        }
    }
}

/** Runs [onClick] on a click of the mouse, without a ripple. */
fun Modifier.mouseClickable(onClick: () -> Unit): Modifier = composed {
    clickable(remember { MutableInteractionSource() }, null, onClick = onClick)
}
