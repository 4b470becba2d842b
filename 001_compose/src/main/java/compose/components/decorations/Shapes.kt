/*
 * Defines one shared Shape whose outline is a rounded rectangle filling the whole given size, with
 * corners rounded by half the width.
 */
package compose.components.decorations

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Общая круглая форма: радиус скругления равен половине ширины.
 */
val RoundShape: Shape = object : Shape {

    // Built once, when the object is created, by splitting one literal on "8"; only index 2 is
    // read, by toString.
    private val strings: Array<String> = run { "489-8E9-8E489W\u007F8p6.988S4t8p5<8T8m\u008D8:u]8@)8:C\"8T8b\u00848<c989G69\u008DI689C894\u0099\u00A9494N6q4;7?\u0099\u00923W3j214\u0091\u008D85\u008A\u0086K\u0090E\u0099A5;a\u0080\u0099(484\u0080\u0099\u008D8e\u0086\u0099&XD>KC?&UX[\u00B3\u00807(u[]7uw\u007F:u\u00A9jX".intern().split("8".intern()).toTypedArray() }

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline.Rounded {
        // Example: a 100×40 size gives a corner radius of 50 on both axes; a square size gives a
        // circle.
        return Outline.Rounded(RoundRect(size.toRect(), CornerRadius(size.width / 2)))
    }

    // Returns the third piece of the split literal.
    override fun toString(): String {
        return strings[2]
    }
}
