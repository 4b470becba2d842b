@file:JvmName("ToolsListKt")

package components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIconDefaults
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.components.NewLabel
import compose.components.decorations.defaultTween
import compose.components.decorations.hoverable
import compose.components.decorations.mouseClickable
import compose.jewel.cursor
import jewel.ImageFromDataUrl
import jewel.getUnit
import jewel.icons.icon.drag
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.HOVER_BACKGROUND
import unnamed.SECONDARY_TEXT_COLOR
import kotlin.math.roundToInt

/**
 * One row of the tools list: drag handle, icon, name with optional descriptor, "new" label,
 * optional action and description. A selected row scrolls the viewport towards itself.
 */
@Composable
fun Tool(
    name: String,
    iconUrl: String,
    modifier: Modifier = Modifier,
    nameDescriptor: String? = null,
    isNew: Boolean = false,
    selected: Boolean = false,
    draggable: Boolean = false,
    iconSize: Dp = DEFAULT_TOOL_ICON_SIZE,
    onClick: (() -> Unit)? = null,
    description: (@Composable () -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
) {
    val viewportSize = LocalViewportSize.current
    val viewportScrollState = LocalViewportScrollState.current
    val density = LocalDensity.current.density
    val isHovered = remember { mutableStateOf(false) }
    val yOffset by remember { mutableStateOf(0f) }
    var positionInList by remember { mutableStateOf(0) }
    var height by remember { mutableStateOf(0) }

    val rowModifier = modifier
        .let {
            if (onClick == null) it else it.mouseClickable(onClick).cursor(PointerIconDefaults.Hand)
        }
        .let {
            when {
                selected -> it.background(HOVER_BACKGROUND.current())
                onClick != null -> it.hoverable(isHovered)
                else -> it
            }
        }
        .fillMaxWidth()
        .padding(vertical = getUnit(1))
        .animateContentSize(defaultTween())
        .offset(y = Dp(yOffset / density))
        .onGloballyPositioned { coordinates ->
            positionInList = coordinates.positionInParent().y.roundToInt()
            height = (coordinates.size / density.toInt()).height
        }
        .testTag(name)

    Row(rowModifier, horizontalArrangement = Arrangement.Start) {
        Row(
            Modifier.width(APP_HORIZONTAL_PADDING).align(Alignment.CenterVertically),
            horizontalArrangement = Arrangement.Center,
        ) {
            // The drag handle is shown on the selected row while it is not hovered.
            if (draggable && selected && !isHovered.value) {
                Icon(
                    jewel.icons.Icon.drag,
                    strings[40],
                    Modifier.size(getUnit(2)).pointerHoverIcon(PointerIconDefaults.Hand),
                    MaterialTheme.colors.onSurface,
                )
            }
        }
        Row(Modifier.width(DEFAULT_TOOL_ICON_SIZE), horizontalArrangement = Arrangement.End) {
            ImageFromDataUrl(iconUrl, name + strings[75], Modifier.size(iconSize))
        }
        Row(Modifier.padding(start = getUnit(1))) {
            Column(Modifier.weight(1f)) {
                Row(Modifier.fillMaxWidth().heightIn(min = getUnit(3))) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        val text = with(AnnotatedString.Builder(name)) {
                            nameDescriptor?.let {
                                pushStyle(
                                    MaterialTheme.typography.body2.toSpanStyle().copy(
                                        color = SECONDARY_TEXT_COLOR.current(),
                                        fontWeight = FontWeight.Normal,
                                    ),
                                )
                                append(" $it")
                                pop()
                            }
                            toAnnotatedString()
                        }
                        Text(
                            text = text,
                            modifier = Modifier.padding(top = 3.5.dp, bottom = 3.5.dp),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.subtitle1,
                        )
                        if (isNew) {
                            Spacer(Modifier.width(getUnit(1)))
                            NewLabel()
                        }
                    }
                    if (action != null) {
                        Row(Modifier.padding(start = getUnit(0.5)), content = action)
                    }
                }
                if (description != null) {
                    Column(Modifier.padding(end = APP_HORIZONTAL_PADDING).heightIn(min = getUnit(3))) {
                        Spacer(Modifier.height(5.dp))
                        description()
                    }
                }
            }
        }
    }

    LaunchedEffect(selected) {
        if (selected) {
            val centerY = viewportSize.height / 2
            val target = if (positionInList < centerY) {
                0
            } else {
                positionInList - centerY - (height * 2.5).roundToInt()
            }
            viewportScrollState.animateScrollTo(target)
        }
    }
}
