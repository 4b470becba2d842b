/*
 * Renders a jsoup node list as Compose layout and text. groups splits the list into runs, each
 * block element alone and each stretch of inline nodes together. Container walks those runs: it
 * recurses into lists and unknown blocks, and sends inline runs to Content. Content flattens them
 * through appendInline into one AnnotatedString whose link spans carry annotations that a click
 * resolves.
 */
package compose.jewel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Divider
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.jetbrains.toolbox.demo.LocalOsIntegration
import jewel.unit
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

// The HTML renderer of the what's-new pages: block elements are laid out one under the other by Elements,
// the inline runs between them are drawn as one text each by Content.

private val blockTags = setOf(
    "p", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "img", "div", "section", "article", "header",
    "footer", "blockquote", "pre", "table", "hr", "body",
)

/**
 * appendInline stores each link target under this annotation tag, and Content's click handler
 * looks the target up under the same tag.
 */
private const val LINK_TAG = "URL"

/** Lays out [nodes]: each block element on its own, each run of inline nodes as one text. */
@Composable
fun Container(nodes: List<Node>) {
    val typography = MaterialTheme.typography
    groups(nodes).forEach { group ->
        if (!group.isBlock) {
            Content(group.nodes, typography.body2)
        } else {
            // groups puts every block element alone in its group, so single() finds exactly one
            // node and the cast to Element holds.
            val element = group.nodes.single() as Element
            when (val tag = element.tagName()) {
                "h1", "h2", "h3", "h4", "h5", "h6" -> {
                    // The digit after h gives the level. h1 uses the h5 style, h2 uses h6, and h3
                    // through h6 all use subtitle1.
                    val level = tag[1].digitToInt()
                    val style = when (level) {
                        1 -> typography.h5
                        2 -> typography.h6
                        else -> typography.subtitle1
                    }
                    Elements.Header(level, element.childNodes(), style)
                }
                "p" -> Elements.Paragraph(element.childNodes(), typography.body2)
                "li" -> Elements.Li(element.childNodes(), typography.body2)
                "img" -> Elements.Img(element)
                "hr" -> Divider(Modifier.padding(vertical = 1.unit))
                "ul", "ol" -> Column(Modifier.padding(start = 1.unit)) { Container(element.childNodes()) }
                else -> Column { Container(element.childNodes()) }
            }
        }
    }
}

/** Draws the inline [nodes] as one text: bold, italic, code and links (which open in the browser). */
@Composable
fun Content(nodes: List<Node>, style: TextStyle, modifier: Modifier = Modifier) {
    val linkColor = MaterialTheme.colors.primary
    val text = buildAnnotatedString { nodes.forEach { appendInline(it, linkColor) } }
    // A run made only of whitespace draws nothing, so blanks left between blocks add no empty
    // text.
    if (text.isBlank()) return
    val osIntegration = LocalOsIntegration.current
    ClickableText(
        text,
        modifier,
        style.copy(color = style.color.takeOrElse { LocalContentColor.current }),
    ) { offset ->
        text.getStringAnnotations(LINK_TAG, offset, offset).firstOrNull()?.let { osIntegration.openUrl(it.item) }
    }
}

/**
 * Splits nodes into groups, keeping their order. A blank text node is dropped only when it would
 * start an inline run; blanks inside a run are kept so spacing between words survives. Example:
 * [text a, b, p, blank, text c] gives inline [a, b], block [p], inline [c].
 */
private fun groups(nodes: List<Node>): List<NodeGroup> {
    val result = mutableListOf<NodeGroup>()
    var inline = mutableListOf<Node>()
    for (node in nodes) {
        if (node is Element && node.tagName() in blockTags) {
            // A block element first closes the open inline run. A new list replaces the old one
            // instead of clearing it, because the closed group still holds the old list.
            if (inline.isNotEmpty()) result += NodeGroup(false, inline)
            inline = mutableListOf()
            result += NodeGroup(true, listOf(node))
        } else if (node !is TextNode || !node.isBlank || inline.isNotEmpty()) {
            inline += node
        }
    }
    // The last inline run is flushed here, because no block follows to close it.
    if (inline.isNotEmpty()) result += NodeGroup(false, inline)
    return result
}

/**
 * Appends a node's text to the builder, recursing into element children and nesting their styles.
 * Non-element, non-text nodes such as comments add nothing.
 */
private fun AnnotatedString.Builder.appendInline(node: Node, linkColor: androidx.compose.ui.graphics.Color) {
    when {
        node is TextNode -> append(node.text())
        node !is Element -> Unit
        node.tagName() == "br" -> append('\n')
        node.tagName() == "a" -> {
            // The absolute URL is used when jsoup can resolve href against the base URI; otherwise
            // the raw attribute is kept. pop after the children makes the annotation cover exactly
            // the link text.
            pushStringAnnotation(LINK_TAG, node.absUrl("href").ifEmpty { node.attr("href") })
            withStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)) {
                node.childNodes().forEach { appendInline(it, linkColor) }
            }
            pop()
        }
        else -> withStyle(
            when (node.tagName()) {
                "b", "strong" -> SpanStyle(fontWeight = FontWeight.Bold)
                "i", "em" -> SpanStyle(fontStyle = FontStyle.Italic)
                "code", "kbd", "tt" -> SpanStyle(fontFamily = FontFamily.Monospace)
                else -> SpanStyle()
            }
        ) {
            node.childNodes().forEach { appendInline(it, linkColor) }
        }
    }
}
