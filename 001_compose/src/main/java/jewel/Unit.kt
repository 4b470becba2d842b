package jewel

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The grid unit of the layouts: one unit is 8 dp. */
val Number.unit: Dp
    get() = (toFloat() * 8).dp
