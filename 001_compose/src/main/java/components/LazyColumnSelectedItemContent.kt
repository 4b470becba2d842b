/*
 * Renders a list item's content, passing true only when its index equals the current index in the
 * shared state.
 */
package components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.lazyColumnSelectedItemContent(
    item: ListItem,
    index: Int,
    currentIndex: MutableState<Int>
) {
    item.content(
        index == currentIndex.value
    )
}
