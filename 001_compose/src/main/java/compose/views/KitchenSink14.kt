package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import jewel.ProgressIndicator
import jewel.getUnit

internal object KitchenSink14 {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(getUnit(2)),
            verticalAlignment = Alignment.Top,
        ) {
            for (index in 1..10) {
                ProgressIndicator(percentage = index / 10F)
            }
            ProgressIndicator()
        }
    }

}
