/*
 * Wraps a label string so it can be invoked as a composable inside a row, drawing it with Label.
 */
package compose.components.form

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label

internal class FieldLabelContent(
    private val label: String,
) {

    @Composable
    operator fun invoke(scopeParam: RowScope,) = with(scopeParam) {
        Label(label)
    }
}
