/*
 * Builds the project's text field on BasicTextField in two overloads, one over a plain String and
 * one over a TextFieldValue, which share one frame, text style and decoration. InputFrame places
 * the optional Label above the field and gives the field a minimum width of 20 units.
 * InputDecoration draws the background, border, placeholder and icons around the inner text field.
 * Focus is read from an interaction source remembered for each Input and passed to both the text
 * field and the decoration, so the border follows the field's own focus.
 */
package jewel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The project's one-line text field: [label] above it, [placeholder] while it is empty, the error colour when
 * [isError], dots instead of the text when [isPassword].
 */
@Composable
fun Input(
    value: String,
    modifier: Modifier? = Modifier,
    onValueChange: (String) -> Unit,
    leadingIcon: (@Composable () -> Unit)? = null,
    readOnly: Boolean = false,
    isError: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isPassword: Boolean = false,
    visualTransformation: VisualTransformation? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
) {
    // This one source must reach both BasicTextField and InputDecoration. The decoration learns of
    // focus only through it.
    val source = remember { MutableInteractionSource() }
    // A null modifier means Modifier. A visualTransformation passed by the caller wins over
    // isPassword, and with neither the text is shown as typed.
    InputFrame(modifier ?: Modifier, label, enabled) { fieldModifier ->
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = fieldModifier,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = inputTextStyle(enabled),
            singleLine = true,
            visualTransformation = visualTransformation
                ?: if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            interactionSource = source,
            cursorBrush = SolidColor(MaterialTheme.colors.primary),
            decorationBox = { inner ->
                InputDecoration(value.isEmpty(), placeholder, isError, source, leadingIcon, trailingIcon, inner)
            },
        )
    }
}

/** [Input] on a [TextFieldValue], for callers that place the cursor themselves. */
@Composable
fun Input(
    value: TextFieldValue,
    onTextChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    isError: Boolean = false,
    placeholder: String? = null,
) {
    // This overload passes no icons and no transformation, so its text is always shown as typed.
    val source = remember { MutableInteractionSource() }
    InputFrame(modifier, label, enabled) { fieldModifier ->
        BasicTextField(
            value = value,
            onValueChange = onTextChange,
            modifier = fieldModifier,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = inputTextStyle(enabled),
            singleLine = true,
            interactionSource = source,
            cursorBrush = SolidColor(MaterialTheme.colors.primary),
            decorationBox = { inner ->
                InputDecoration(value.text.isEmpty(), placeholder, isError, source, null, null, inner)
            },
        )
    }
}

/**
 * The text uses the current content colour, dimmed to the disabled alpha while the field is
 * disabled.
 */
@Composable
private fun inputTextStyle(enabled: Boolean) = MaterialTheme.typography.body2.copy(
    color = LocalContentColor.current.copy(alpha = if (enabled) ContentAlpha.high else ContentAlpha.disabled)
)

@Composable
private fun InputFrame(modifier: Modifier, label: String?, enabled: Boolean, field: @Composable (Modifier) -> Unit) {
    // Without a label, the caller's modifier goes on the field itself. With a label, it goes on
    // the Column and the field gets only the minimum width, so size modifiers apply to label and
    // field together.
    if (label == null) {
        field(modifier.defaultMinSize(minWidth = 20.unit))
    } else {
        Column(modifier) {
            // The label is dimmed like the text while the field is disabled and sits half a unit
            // above the field.
            Label(label, Modifier.padding(bottom = 0.5.unit), enabled)
            field(Modifier.defaultMinSize(minWidth = 20.unit))
        }
    }
}

@Composable
private fun InputDecoration(
    isEmpty: Boolean,
    placeholder: String?,
    isError: Boolean,
    source: MutableInteractionSource,
    leadingIcon: (@Composable () -> Unit)?,
    trailingIcon: (@Composable () -> Unit)?,
    inner: @Composable () -> Unit,
) {
    val focused by source.collectIsFocusedAsState()
    val colors = MaterialTheme.colors
    // Error is checked before focus. A focused field in error keeps the error colour but still
    // gets the 2 dp border.
    val borderColor = when {
        isError -> colors.error
        focused -> colors.primary
        else -> colors.onSurface.copy(alpha = 0.25f)
    }
    val shape = RoundedCornerShape(0.5.unit)
    Row(
        Modifier.background(colors.background, shape).border(if (focused) 2.dp else 1.dp, borderColor, shape)
            .padding(horizontal = 1.unit, vertical = 0.75.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leadingIcon?.let { Box(Modifier.padding(end = 0.5.unit)) { it() } }
        Box {
            // The placeholder is drawn beneath the inner field in the same Box, and only while the
            // value is empty, so it disappears with the first character whether or not the field
            // is focused.
            if (isEmpty && placeholder != null) {
                Text(placeholder, style = MaterialTheme.typography.body2, color = colors.onSurface.copy(alpha = ContentAlpha.disabled))
            }
            inner()
        }
        // Both icons are kept half a unit away from the text.
        trailingIcon?.let { Box(Modifier.padding(start = 0.5.unit)) { it() } }
    }
}
