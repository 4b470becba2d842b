package compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import jewel.ProgressIndicator
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING

/** A spinner with [content] beside it. */
@Composable
fun Loader(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Row(modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit), verticalAlignment = Alignment.CenterVertically) {
        ProgressIndicator()
        Column(Modifier.padding(start = 1.unit), content = content)
    }
}

/** A spinner with [text] beside it. */
@Composable
fun Loader(text: String, modifier: Modifier = Modifier) = Loader(modifier) { Text(text) }
