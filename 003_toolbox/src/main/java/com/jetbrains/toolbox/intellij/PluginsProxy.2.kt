package com.jetbrains.toolbox.intellij

// Masked string table, decoded once when the file class is loaded
private val attributeNames: Array<String> = run {
    val result = Array(2) { "" }
    var index = 0
    val data = ""
    val length = data.length
    var chunkLength = '\r'.code
    var position = -1
    while (true) {
        position++
        result[index++] = decodeAttribute(5, toAttributeChars(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) {
            break
        }
        chunkLength = data[position].code
    }
    result
}

private val TOOLBOX_CLIENT_REQUEST_TOKEN_ATTR: String = attributeNames[0]
private val TOOLBOX_CLIENT_REQUEST_FAIL_GET_TOKEN_ATTR: String = attributeNames[1]

private fun toAttributeChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x10).toChar()
    }
    return chars
}

private fun decodeAttribute(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 56
            1 -> 51
            2 -> 23
            3 -> 73
            4 -> 7
            5 -> 71
            else -> 16
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
