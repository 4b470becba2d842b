package components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.i18n.i18n
import compose.components.DEFAULT_TAB_HEIGHT
import compose.components.decorations.rememberResettableState
import jewel.unit

@Composable
fun ChildTool(
    openItem: ToolOpenItem,
    onLaunch: () -> Unit,
) {
    // Starts false. The click sets it true before calling onLaunch, so the opening label appears
    // as soon as the item is pressed.
    var openingState by rememberResettableState(false, 3000L)
    // Null while not opening, so Tool is given no state text.
    val toolState = if (openingState) i18n.tr(strings[41]) else null
    Tool(
        title = openItem.feedItem.name,
        icon = openItem.feedItem.iconUrl,
        state = toolState,
        actionIcon = 3.unit,
        onClick = {
            openingState = true
            onLaunch()
        },
    )
}

@Composable
private fun NoToolsMessage() {
    val instance = LocalI18n.current
    // Bottom padding of DEFAULT_TAB_HEIGHT moves the centred message up by one tab height within
    // the full-size column.
    Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .padding(
                bottom = DEFAULT_TAB_HEIGHT,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val text = instance
            .tr(strings[47])
        Text(
            text = text,
            style = androidx.compose.material.MaterialTheme.typography.subtitle1,
        )
    }
}
