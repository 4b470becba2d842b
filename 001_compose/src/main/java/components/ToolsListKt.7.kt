package components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.localI18n
import compose.components.decorations.FadeInOut
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea
import jewel.getUnit

/**
 * Header of a tools column: the given content, followed by the item count and, for new
 * entries, a tooltip indicator. Both indicators fade in and out with [displayIndicators].
 */
@Composable
internal fun ColumnHeader(
  count: Int,
  displayIndicators: Boolean,
  modifier: Modifier = Modifier,
  new: Boolean = false,
  content: @Composable () -> Unit
) {
  val screens = storedScreens()
  val i18n = localI18n.current

  Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    content()
    FadeInOut(displayIndicators) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(modifier = Modifier.width(0.75.getUnit()))
        SecondaryText(
          text = count.toString(),
          style = MaterialTheme.typography.subtitle2
        )
      }
    }
    FadeInOut(displayIndicators && new) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(modifier = Modifier.width(1.getUnit()))
        TooltipArea(i18n.tr(TooltipStrings.strings[6])) {
          Icon(Icons.Outlined.Info, contentDescription = null)
        }
      }
    }
  }
}

// Holds the encoded texts of the "new" indicator, decoded once on first use.
private object TooltipStrings {
  val strings: Array<String>

  init {
    val decoded = arrayOfNulls<String>(8)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 0x18
    var pos = -1
    var seed = 81
    var secondBlock = false
    while (true) {
      pos++
      val chunk = data.substring(pos, pos + chunkLength)
      decoded[count++] = decode(seed, mask(chunk))
      pos += chunkLength
      if (pos < length) {
        chunkLength = data[pos].code
        continue
      }
      if (secondBlock) {
        break
      }
      data = ""
      length = data.length
      chunkLength = 0x12
      pos = -1
      seed = 21
      secondBlock = true
    }

    @Suppress("UNCHECKED_CAST")
    strings = decoded as Array<String>
  }

  private fun mask(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x47).toChar()
    }
    return chars
  }

  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val key = when (index % 7) {
        0 -> 113
        1 -> 1
        2 -> 42
        3 -> 110
        4 -> 115
        5 -> 17
        else -> 71
      }
      chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
  }
}
