/*
 * Under the shared mutex, fires onEnter for the item at the current index; an out-of-range index,
 * such as -1, does nothing.
 */
package components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun lazyColumnEnter(
    itemViewAccess: Mutex,
    listItems: List<ListItem>,
    currentIndex: MutableState<Int>
) {
    itemViewAccess.withLock {
        if (currentIndex.value in 0..listItems.lastIndex) {
            listItems[currentIndex.value].onEnter()
        }
    }
}
