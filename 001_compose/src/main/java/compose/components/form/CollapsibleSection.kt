/*
 * Draws a form section with a clickable title row and content that animates in and out. The
 * section keeps no state: the caller owns expanded and flips it in onClick. The arrow and the
 * content both follow that flag on the next recomposition.
 */
package compose.components.form

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING

/** A section of a form whose [content] shows while [expanded]; a click on its [title] calls [onClick]. */
@Composable
fun CollapsibleSection(
    title: String,
    expanded: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth()) {
        // The whole header row is the click target. Padding is applied after clickable, so clicks
        // on the padded area count too.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.5.unit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the width left after the spacer and the arrow, which
            // pushes the arrow to the end of the row.
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.subtitle1)
            Spacer(Modifier.width(1.unit))
            Icon(if (expanded) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowRight, null)
        }
        // When expanded turns false, the content leaves the composition once the exit animation
        // ends. Any state remembered inside it is lost.
        AnimatedVisibility(expanded) {
            Column(content = content)
        }
    }
}
