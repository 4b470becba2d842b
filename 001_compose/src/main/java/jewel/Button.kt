/*
 * Wraps Material's Button as the project's button. Each nullable parameter falls back to a look
 * taken from the theme and from isDefault, isEnabledOnGrey and small. isLoading both disables the
 * button and puts a ProgressIndicator in the icon slot. The second overload takes the text as
 * content and forwards only the click, enabled, loading and default flags, so every other
 * parameter keeps its default.
 */
package jewel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The project's button. [isDefault] fills it with the primary colour (the action a form offers first);
 * [isEnabledOnGrey] draws it on the background colour so that it stands out on grey surfaces; [isLoading]
 * shows a spinner and takes no clicks; [small] makes it compact. The nullable parameters take their look from
 * the theme when null.
 */
@Composable
fun Button(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier? = Modifier,
    icon: ImageVector? = null,
    minWidth: Dp = 0.dp,
    colors: ButtonColors? = null,
    shape: Shape? = null,
    contentPadding: PaddingValues? = null,
    isLoading: Boolean = false,
    isDefault: Boolean = false,
    enabled: Boolean = true,
    isEnabledOnGrey: Boolean = false,
    interactionSource: MutableInteractionSource? = null,
    small: Boolean = false,
) {
    // A caller's interaction source is used as given, so the caller can observe presses. Otherwise
    // one is remembered, so it survives recompositions.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val themeColors = MaterialTheme.colors
    // The button is enabled only when enabled is true and it is not loading; for example,
    // enabled=true with isLoading=true gives a disabled button with the spinner. A null modifier
    // means Modifier, and a null elevation draws the button flat.
    androidx.compose.material.Button(
        onClick = onClick,
        modifier = (modifier ?: Modifier).defaultMinSize(minWidth = minWidth),
        enabled = enabled && !isLoading,
        interactionSource = source,
        elevation = null,
        shape = shape ?: RoundedCornerShape(0.5.unit),
        border = if (isDefault) null else BorderStroke(1.dp, themeColors.onSurface.copy(alpha = 0.25f)),
        colors = colors ?: when {
            // isDefault is checked first, so it overrides isEnabledOnGrey. A default button is
            // filled and has no border. The other two are outlined with a quarter-alpha onSurface
            // border and differ only in background. Colours passed by the caller bypass all three
            // cases.
            isDefault -> ButtonDefaults.buttonColors()
            isEnabledOnGrey -> ButtonDefaults.outlinedButtonColors(backgroundColor = themeColors.background)
            else -> ButtonDefaults.outlinedButtonColors(backgroundColor = themeColors.surface)
        },
        contentPadding = contentPadding
            ?: PaddingValues(horizontal = if (small) 1.unit else 2.unit, vertical = if (small) 0.25.unit else 0.5.unit),
    ) {
        // The spinner replaces the icon instead of being added to it. The text is drawn in every
        // case, in caption style when small.
        if (isLoading) {
            ProgressIndicator(modifier = Modifier.padding(end = 1.unit))
        } else if (icon != null) {
            androidx.compose.material.Icon(icon, null, Modifier.size(2.unit))
            Spacer(Modifier.width(1.unit))
        }
        Text(text, style = if (small) MaterialTheme.typography.caption else MaterialTheme.typography.button)
    }
}

/** [Button] called with its text named `content`. */
@Composable
fun Button(
    content: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    isDefault: Boolean = false,
) = Button(text = content, onClick = onClick, enabled = enabled, isLoading = isLoading, isDefault = isDefault)
