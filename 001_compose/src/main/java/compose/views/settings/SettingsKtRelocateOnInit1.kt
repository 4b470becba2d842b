/*
 * Adds a modifier that, on the element's first global positioning, launches a coroutine asking a
 * remembered BringIntoViewRequester to scroll the element into view, then sets a remembered flag.
 * The same requester is attached to the chain so its request targets this element.
 */
package compose.views.settings

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.node.Ref
import kotlinx.coroutines.launch

// Scrolls the element into view once, the first time it is laid out.
@OptIn(ExperimentalFoundationApi::class)
internal fun Modifier.relocateOnInit(): Modifier = composed {
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Null means not yet relocated; a plain Ref rather than Compose state, so setting it triggers
    // no recomposition.
    val initRef = remember { Ref<Boolean>() }
    val coroutineScope = rememberCoroutineScope()
    val positionCb = Modifier.onGloballyPositioned {
        val boolHandle = initRef.value
        if (boolHandle == null) {
            coroutineScope.launch {
                bringIntoViewRequester.bringIntoView()
                // Set only after bringIntoView returns, so the flag marks a completed request.
                initRef.value = true
            }
        }
    }
    this
        .then(positionCb)
        .bringIntoViewRequester(bringIntoViewRequester)
}
