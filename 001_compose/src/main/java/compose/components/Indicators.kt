package compose.components

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import com.jetbrains.toolbox.demo.LocalI18n
import jewel.unit
import unnamed.MENU_HOVER_BACKGROUND
import unnamed.NEW_INDICATOR_BACKGROUND
import unnamed.NEW_INDICATOR_CONTENT_COLOR

/** The icon that opens a menu of more actions. */
@Composable
fun MoreIcon(contentDescription: String? = null) {
    Icon(Icons.Filled.MoreVert, contentDescription, Modifier.padding(0.5.unit).size(2.unit))
}

/** The indication of a [MoreIcon]: a disc behind it while the pointer is over it. */
@Composable
fun MoreIconHoverIndication(): Indication {
    val color = MENU_HOVER_BACKGROUND.current()
    return remember(color) { HoverIndication(color) }
}

private class HoverIndication(private val color: Color) : Indication {
    @Composable
    override fun rememberUpdatedInstance(interactionSource: InteractionSource): IndicationInstance {
        val hovered = interactionSource.collectIsHoveredAsState()
        return remember(interactionSource) { HoverIndicationInstance(color, hovered) }
    }
}

private class HoverIndicationInstance(private val color: Color, private val hovered: State<Boolean>) : IndicationInstance {
    override fun ContentDrawScope.drawIndication() {
        if (hovered.value) drawCircle(color)
        drawContent()
    }
}

/** The dot that marks something new. */
@Composable
fun NewIndicator() {
    Box(Modifier.padding(0.25.unit).size(1.unit).background(NEW_INDICATOR_BACKGROUND.current(), CircleShape))
}

/** The label that marks something new. */
@Composable
fun NewLabel() {
    Text(
        LocalI18n.current.tr("New"),
        Modifier.background(NEW_INDICATOR_BACKGROUND.current(), RoundedCornerShape(0.5.unit)).padding(horizontal = 0.5.unit),
        color = NEW_INDICATOR_CONTENT_COLOR.current(),
        style = MaterialTheme.typography.caption,
    )
}
