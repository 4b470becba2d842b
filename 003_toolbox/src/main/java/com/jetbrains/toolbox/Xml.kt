/*
 * Serialises a DOM Document to a file or to a UTF-8 string through one lazily built Transformer.
 * Its output properties come from strings decoded when the file loads. The decoding walks two
 * segments of length-prefixed chunks and XORs each chunk with a key and a seven-step mask, like
 * the scheme in the XZ helper.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

fun Document.writeToFile(file: File) = FileOutputStream(file).use {
    xmlTransformer.transform(DOMSource(this), StreamResult(it))
}


/**
 * The transformer writes bytes into the buffer, and those bytes are then read back as UTF-8 text.
 */
fun Document.writeToString() = ByteArrayOutputStream().also {
    xmlTransformer.transform(DOMSource(this), StreamResult(it))
}.toString(Charsets.UTF_8)

// Output property names and values, stored encoded as length-prefixed chunks in two segments
private val transformerStrings: Array<String> = run {
    var stringIndex = 0
    val stringArray = Array(11) { "" }
    var packed = ""
    var packedLength = packed.length
    var chunkLength = 5
    var position = -1
    var key = 85
    var lastSegment = false
    // The loop decodes a chunk, takes the next chunk's length from the character after it,
    // switches once to the second segment with key 105, and then stops.
    while (true) {
        position++
        stringArray[stringIndex++] =
            decodeTransformerString(key, toTransformerChars(packed.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < packedLength) {
            chunkLength = packed[position].code
            continue
        }
        if (lastSegment) {
            break
        }
        packed = ""
        packedLength = packed.length
        chunkLength = 14
        position = -1
        key = 105
        lastSegment = true
    }
    stringArray
}

/**
 * Built once, on first use, and shared by both writers; Transformer instances are not meant for
 * concurrent use, so callers must not serialise from several threads at once.
 */
private val xmlTransformer by lazy {
    TransformerFactory.newInstance().newTransformer().apply {
        setOutputProperty(
            transformerStrings[7],
            transformerStrings[8],
        )
        setOutputProperty(
            transformerStrings[2],
            transformerStrings[1],
        )
        setOutputProperty(
            transformerStrings[10],
            transformerStrings[5],
        )
        setOutputProperty(
            transformerStrings[3],
            transformerStrings[0],
        )
        setOutputProperty(
            transformerStrings[9],
            transformerStrings[6],
        )
        setOutputProperty(
            transformerStrings[4],
            "",
        )
    }
}

private fun toTransformerChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // Only one-character chunks get this extra XOR with 0x2d.
        chars[0] = (chars[0].code xor 0x2d).toChar()
    }
    return chars
}

private fun decodeTransformerString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask: Int =
            when (index % 7) {
                0 -> 53
                1 -> 3
                2 -> 94
                3 -> 10
                4 -> 9
                5 -> 112
                else -> 45
            }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
