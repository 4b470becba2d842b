package compose.components.form

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.SECONDARY_TEXT_COLOR

/** The space around each field of a form. */
val defaultFieldPaddings = PaddingValues(start = APP_HORIZONTAL_PADDING, top = 1.unit, end = APP_HORIZONTAL_PADDING, bottom = 1.unit)

/** A field of a form: [content] with its [description] under it. */
@Composable
fun Field(
    modifier: Modifier = Modifier,
    description: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(modifier.padding(defaultFieldPaddings)) {
        content()
        description?.invoke()
    }
}

/** A field of a form: [label] above [field], [description] under it. */
@Composable
fun Field(
    paddingValues: PaddingValues = defaultFieldPaddings,
    label: @Composable RowScope.() -> Unit,
    field: @Composable RowScope.() -> Unit,
    description: (@Composable RowScope.() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(modifier.padding(paddingValues)) {
        LabelEntry(label = label)
        Row(verticalAlignment = Alignment.CenterVertically, content = field)
        description?.let { DescriptionEntry(description = it) }
    }
}

/** A field of a form under the text [label]. */
@Composable
fun Field(
    label: String,
    field: @Composable RowScope.() -> Unit,
    description: (@Composable RowScope.() -> Unit)? = null,
    modifier: Modifier = Modifier,
) = Field(defaultFieldPaddings, { FieldLabelContent(label)(this) }, field, description, modifier)

/** The row of a field's label. */
@Composable
fun LabelEntry(label: @Composable RowScope.() -> Unit) {
    Row(Modifier.padding(bottom = 0.5.unit), verticalAlignment = Alignment.CenterVertically, content = label)
}

/** The row under a field that explains it, in the secondary colour. */
@Composable
fun DescriptionEntry(description: @Composable RowScope.() -> Unit) {
    CompositionLocalProvider(
        LocalContentColor provides SECONDARY_TEXT_COLOR.current(),
        LocalTextStyle provides MaterialTheme.typography.caption,
    ) {
        Row(Modifier.padding(top = 0.5.unit), verticalAlignment = Alignment.CenterVertically, content = description)
    }
}
