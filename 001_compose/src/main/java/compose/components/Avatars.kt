/*
 * Draws a coloured disc showing up to two initials for a person. Avatar picks the text, colours
 * the disc by hashing the email (or that text) into a fixed palette, and passes the text to
 * Avatars.initials. That keeps at most the first and last words and takes their first letters,
 * while a single word yields its capitals instead.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import compose.components.layout.CARD_ICON_SIZE
import java.util.Locale

// Background colours of the avatars, picked by the hash of the person's email (or name)
private val avatarColors = listOf(0xFF3574F0, 0xFF5FB865, 0xFFE08855, 0xFF955AE0, 0xFFD64F8B, 0xFF2FA3A3).map { Color(it) }

/** A disc with the initials of [name] (or of [email], when there is no name). */
@Composable
fun Avatar(name: String?, email: String?, iconSize: Dp = CARD_ICON_SIZE) {
    val text = name?.takeIf { it.isNotBlank() } ?: email?.substringBefore('@')?.takeIf { it.isNotBlank() } ?: "?"
    // floorMod keeps the index in 0..5 even for negative hash codes; for example, -7 maps to 5.
    val color = avatarColors[Math.floorMod((email ?: text).hashCode(), avatarColors.size)]
    Box(Modifier.size(iconSize).background(color, CircleShape), contentAlignment = Alignment.Center) {
        // The letters are 40% of the disc size, so 40 dp gives 16 sp.
        Text(Avatars.initials(text), color = Color.White, fontSize = (iconSize.value * 0.4f).sp)
    }
}

private object Avatars {

    fun initials(text: String): String {
        // Drop surrogate halves so emoji and similar characters never become initials
        val normalized = text.filter { !it.isHighSurrogate() && !it.isLowSurrogate() }.trim()
        val parts = normalized
            .split(' ', ',', '`', '\'', '"')
            .filter { it.isNotBlank() }
            .let { items ->
                if (items.size > 2) {
                    // For example, "Mary Ann Lee" keeps "Mary" and "Lee", giving "ML".
                    listOf(items.first(), items.last())
                } else {
                    items
                }
            }
            .take(2)

        // Text with no words left, such as emoji only, gives an empty list and so an empty string.
        return if (parts.size == 1) {
            generateFromCamelCase(parts.first())
        } else {
            parts.map { it.first() }
                .joinToString("")
                .uppercase(Locale.getDefault())
        }
    }

    private fun generateFromCamelCase(text: String): String {
        // Keeps the first character and every capital, at most two: "johnDoe" gives "JD" and
        // "alice" gives "A".
        return text.filterIndexed { i, c -> i == 0 || c.isUpperCase() }
            .take(2)
            .uppercase(Locale.getDefault())
    }

    /**
     * first() throws on an empty string, so both names must be non-empty.
     */
    fun initials(firstName: String, lastName: String): String {
        return listOf(firstName, lastName).joinToString("") { it.first().toString() }
    }
}
