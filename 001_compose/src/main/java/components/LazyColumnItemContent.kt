/*
 * Renders a list item's content in its unselected state, always passing false.
 */
package components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.lazyColumnItemContent(item: ListItem) {
    item.content(
        false
    )
}
