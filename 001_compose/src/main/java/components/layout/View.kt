package components.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING

/**
 * The body of a screen: [content] scrolls between the window's paddings, and [footer] stays under it
 * while [visible].
 */
@Composable
fun View(
    visible: Boolean = true,
    footer: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        ScrollableColumn(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = APP_VERTICAL_PADDING), content = content)
        }
        if (visible) {
            Box(Modifier.fillMaxWidth().padding(horizontal = APP_HORIZONTAL_PADDING, vertical = APP_VERTICAL_PADDING)) {
                footer()
            }
        }
    }
}
