/*
 * Lays out a row of eleven progress indicators, spaced 2 units apart and aligned to the top.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import jewel.ProgressIndicator
import jewel.unit

internal object KitchenSink14 {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.unit),
            verticalAlignment = Alignment.Top,
        ) {
            for (index in 1..10) {
                // index / 10F gives progress values from 0.1 up to 1.0; the call after the loop
                // passes no progress.
                ProgressIndicator(progress = index / 10F)
            }
            ProgressIndicator()
        }
    }

}
