/*
 * Turns parsed HTML nodes from jsoup into Compose UI: headers, paragraphs, list items and images.
 * Headers and paragraphs get a top padding equal to the font size times a ratio looked up by
 * level, with white text for headers on a dark theme. A list item draws its marker in a narrow
 * column beside the content. Images load through the composition-local resource loader and show
 * either as a static bitmap or, for one file suffix, as an animation scaled to at most 392 units
 * wide. The tag and attribute names compared against are read from string tables that
 * unpackStrings builds when the companion initializes.
 */
package compose.jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.demo.LocalExternalResourceLoader
import jewel.unit
import kotlinx.coroutines.launch
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class Elements {
    companion object {
        /**
         * Header looks up paddingRatios by the level's decimal string, so a header renders only
         * when one of these six keys equals that string; otherwise getValue throws.
         */
        private val ratioKeys = unpackStrings(
            6, 0x44, intArrayOf(39, 124, 58, 42, 101, 17, 68),
            Triple("", 2, 9),
            Triple("", 2, 32),
        )

        /**
         * The empty key is the paragraph ratio, so a 16 sp paragraph gets 16 × 0.25 = 4 dp of top
         * padding.
         */
        private val paddingRatios = mapOf(
            ratioKeys[5] to 0.67f,
            ratioKeys[2] to 0.83f,
            ratioKeys[3] to 1.00f,
            ratioKeys[0] to 1.33f,
            ratioKeys[4] to 1.67f,
            ratioKeys[1] to 2.33f,
            "" to 0.25f,
        )

        @Composable
        fun Header(level: Int, nodes: List<Node>, style: TextStyle) {
            // In a light theme headers use onBackground; in any other theme they are drawn white.
            CompositionLocalProvider(
                LocalContentColor provides (if (MaterialTheme.colors.isLight) MaterialTheme.colors.onBackground else Color.White)
            ) {
                Content(nodes, style,
                    Modifier.padding(
                        paddingValues = verticalPaddings(
                            style.fontSize.value,
                            paddingRatios.getValue("" + level),
                        )
                    )
                )
            }
        }

        @Composable
        fun Paragraph(nodes: List<Node>, style: TextStyle) {
            Content(nodes, style,
                Modifier.padding(
                    paddingValues = verticalPaddings(
                        style.fontSize.value,
                        paddingRatios.getValue(""),
                    )
                )
            )
        }

        @Composable
        fun Li(nodes: List<Node>, style: TextStyle) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The marker is rendered as its own one-node content, so its width sets how far
                // the item's body is indented.
                Content(
                    listOf(TextNode(computeListBullet(nodes.firstOrNull()))),
                    style,
                    Modifier.padding(end = 1.unit)
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Container(nodes)
                }
            }
        }

        /**
         * Finds the nearest enclosing list. For the list tag in strings[13] it returns the 1-based
         * position of the node's parent among that list's children with tag strings[23]; a parent
         * that isn't among them gives indexOf −1, so "0". A null node or no enclosing list gives
         * "". Both branches of the nested check return "", so other lists get no marker.
         */
        private fun computeListBullet(node: Node?): String {
            val list = node?.parentList() ?: return ""
            return when (list.tagName()) {
                strings[13] -> (list.children().filter { it.tagName() == strings[23] }
                    .indexOf(node?.parent()) + 1).toString()
                else -> {
                    if (list.parent()?.tagName() == strings[32]) {
                        ""
                    } else {
                        ""
                    }
                }
            }
        }

        /**
         * The walk starts at the receiver itself, so a node that is a list element returns itself.
         */
        private fun Node.parentList(): Element? {
            var node: Node? = this
            while (node != null) {
                if (node is Element && (node.tagName() == strings[10] || node.tagName() == strings[6])) {
                    return node
                }
                node = node.parent()
            }
            return null
        }

        @Composable
        fun Img(node: Node) {
            val loader = LocalExternalResourceLoader.current
            val src = node.attr(strings[17])
            // Starts as an empty array, and the empty array is what keeps the image hidden until
            // the load finishes.
            val imageByteArray = remember { mutableStateOf(ByteArray(0)) }

            val coroutineScope = rememberCoroutineScope() //To use inside LaunchedEffect
            // Keyed on src, so a changed source restarts the effect and loads the new bytes into
            // the same state.
            LaunchedEffect(src, block = {
                coroutineScope.launch {
                    imageByteArray.value = loader.load(src)
                }
            })
            // Nothing is drawn until bytes arrive; the recomposition caused by assigning the state
            // reaches past this return.
            if (imageByteArray.value.isEmpty()) return
            val image = Image.makeFromEncoded(imageByteArray.value)

            // Width comes from the width attribute, else height attribute × aspect ratio, else the
            // intrinsic width, then is capped at 392. An 800×400 image with no usable attributes
            // (a non-numeric value counts as absent) gets 392 wide, 196 high, and both ratios
            // 0.49.
            if (src.endsWith(strings[29])) {
                val widthAttr = node.attr(strings[16]).toIntOrNull()
                val heightAttr = node.attr(strings[30]).toIntOrNull()

                val aspectRatio = image.width.toFloat() / image.height

                val calibratedWidth = (widthAttr ?: heightAttr?.times(aspectRatio)?.toInt() ?: image.width).coerceAtMost(392)
                val calibratedHeight = calibratedWidth / aspectRatio

                val widthRatio = calibratedWidth / image.width.toFloat()
                val heightRatio = (calibratedHeight / image.height)

                GifAnimation(Codec.makeFromData(Data.makeFromBytes(imageByteArray.value)), widthRatio, heightRatio)
            } else {
                // Drawn at the bitmap's own size, with the description taken from the node's
                // attribute.
                Image(image.asImageBitmap(), contentDescription =  node.attr(strings[22]))
            }
        }

        /**
         * Only the top is padded; the sp value is reused directly as dp, so 24 with ratio 1.00
         * gives 24 dp.
         */
        fun verticalPaddings(fontSize: Float, ratio: Float): PaddingValues {
            val padding = (fontSize * ratio).dp
            return PaddingValues(
                top = padding,
                bottom = 0.dp,
            )
        }

        // Splits each blob into length-prefixed segments and decodes them into consecutive slots of the table.
        private fun unpackStrings(size: Int, mask: Int, keys: IntArray, vararg blobs: Triple<String, Int, Int>): Array<String> {
            // slot keeps counting across blobs, so every blob fills the same table in order; if
            // fewer segments than size exist, null slots remain behind the unchecked cast.
            val table = arrayOfNulls<String>(size)
            var slot = 0
            for ((blob, firstLength, seed) in blobs) {
                // The first segment has no prefix and uses firstLength. Each later one is preceded
                // by a char whose code is its length, which index++ then skips: with firstLength
                // 2, chars 0–1 are the first segment and char 2 gives the next length.
                var index = -1
                var segmentLength = firstLength
                while (true) {
                    index++
                    table[slot++] = decodeString(seed, decodeChars(blob.substring(index, index + segmentLength), mask), keys)
                    index += segmentLength
                    if (index >= blob.length) break
                    segmentLength = blob[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun decodeChars(s: String, mask: Int): CharArray {
            val chars = s.toCharArray()
            // Only single-char segments get the mask; longer ones pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor mask).toChar()
            }
            return chars
        }

        private fun decodeString(seed: Int, chars: CharArray, keys: IntArray): String {
            for (index in chars.indices) {
                val c = chars[index]
                // Each char is XORed with the seed and with the key at its position modulo 7,
                // matching the seven keys each table supplies.
                chars[index] = (c.code xor (seed xor keys[index % 7])).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Initialized after ratioKeys, but read only when the composables run, after the companion
         * is fully set up.
         */
        private val strings = unpackStrings(
            34, 0x6c, intArrayOf(52, 103, 45, 33, 88, 1, 108),
            Triple("", 28, 31),
            Triple("", 2, 83),
        )
    }
}
