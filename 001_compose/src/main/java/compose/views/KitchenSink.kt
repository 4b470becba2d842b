/*
 * Lays out a sample page inside a View: a column of rows, spaced two units apart. Most rows are
 * filled by helper composables that receive the row scope. The one piece of state, a snackbar host
 * state, is created here and passed to the last helper.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import components.layout.View
import jewel.unit

/** A page of every kind of control, to look at them (reached with the kitchen sink hotkey). */
@Composable
fun KitchenSink() {
    // remember keeps one host across recompositions, so a snackbar on screen survives when the
    // page recomposes.
    val snackbarHostState = remember { SnackbarHostState() }
    View {
        Column(verticalArrangement = Arrangement.spacedBy(2.unit)) {
            Row { KitchenSinkControls1(this) }
            Row { KitchenSinkControlsRow(this) }
            Row { ControlsRowContent(this) }
            Row { KitchenSink13(this) }
            Row { KitchenSink14(this) }
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                ComposableSingletonsKitchenSinkKt2(this)
                ComposableSingletonsKitchenSinkKt22(this)
                ComposableSingletonsKitchenSinkKt23(this)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                ComposableSingletonsKitchenSinkKt24(this)
                ComposableSingletonsKitchenSinkKt25(this)
                ComposableSingletonsKitchenSinkKt26(this)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                ComposableSingletonsKitchenSinkKt15(this)
                ComposableSingletonsKitchenSinkKt16(this)
            }
            // These three helpers take no scope and are centred vertically in their row.
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
                ComposableSingletonsKitchenSinkKt17()
                ComposableSingletonsKitchenSinkKt18()
                ComposableSingletonsKitchenSinkKt19()
            }
            // The remembered host is passed directly in the column, outside any row.
            ComposableSingletonsKitchenSinkKt21(snackbarHostState)
        }
    }
}

// Flow guards the obfuscator left in the kitchen sink's pieces; they do nothing.
internal fun XmlUtilExa() {}

internal fun XmlUtilExb() {}
