package compose.components.layout

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.unit.Dp
import jewel.unit

/** The size of the icon or avatar at the start of a card. */
val CARD_ICON_SIZE: Dp = 5.unit

/** The scope of the content of a column that can be collapsed. */
interface CollapsibleColumnScope : ColumnScope
