package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

// Key strings are stored encoded and decoded once when the file class is loaded.
private val decodedStrings: Array<String> = run {
    val ss = Array(10) { "" }
    var i = 0
    var s = ""
    var length = "".length
    var c = 3
    var i1 = -1
    l1@ while (true) {
        var i2 = 99
        i1++
        var s1 = s.substring(i1, i1 + c)
        var i3 = -1
        while (true) {
            val s2 = decodeString(i2, prepareChars(s1))
            when (i3) {
                0 -> {
                    ss[i++] = s2
                    i1 += c
                    if (i1 < length) {
                        c = s[i1].code
                    } else {
                        break@l1
                    }
                }

                else -> {
                    ss[i++] = s2
                    i1 += c
                    if (i1 < length) {
                        c = s[i1].code
                        continue@l1
                    }
                    s = ""
                    length = "".length
                    c = 6
                    i1 = -1
                }
            }
            i2 = 65
            i1++
            s1 = s.substring(i1, i1 + c)
            i3 = 0
        }
    }
    ss
}

private fun prepareChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x26).toChar()
    }
    return cs
}

private fun decodeString(key: Int, cs: CharArray): String {
    for (index in cs.indices) {
        val mask = when (index % 7) {
            0 -> 14
            1 -> 103
            2 -> 61
            3 -> 15
            4 -> 23
            5 -> 127
            else -> 38
        }
        cs[index] = (cs[index].code xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}

fun loadProperties(myJson: JsonObject): Map<String, String> {
    return (myJson[decodedStrings[6]] as? JsonArray)?.mapNotNull {
        val key = it.get(decodedStrings[0])?.asText() ?: return@mapNotNull null
        val value = it.get(decodedStrings[2])?.asText() ?: return@mapNotNull null

        if (key.isBlank() || value.isBlank()) return@mapNotNull null

        key to value
    }?.toMap() ?: emptyMap()
}

private fun acceptOS(os: String): Boolean {
    if (OS.isWindows && os != decodedStrings[9]) return false
    if (OS.isLinux && os != decodedStrings[4]) return false
    if (OS.isMac && os != decodedStrings[5]) return false

    return true
}

private fun acceptOS(os: RemoteOs): Boolean {
    if (OS.isWindows && os != RemoteOs.Windows) return false
    if (OS.isLinux && os != RemoteOs.Linux) return false
    if (OS.isMac && os != RemoteOs.MacOs) return false

    return true
}

fun loadRemotePatches(myJson: JsonObject, capabilities: Capabilities): List<RemotePatchItem> {
    return (myJson[decodedStrings[3]] as? JsonArray)?.mapNotNull { json ->
        val requirements = json.get(decodedStrings[7])?.jsonObject ?: JsonObject(emptyMap())

        val issues = capabilities.checkCompatibilityIssues(requirements)
        if (issues.isNotEmpty()) return@mapNotNull null
        jsonx.decodeFromJsonElement<RemotePatchItem>(json).takeIf { acceptOS(it.os) && it.isValid() }
    } ?: emptyList()
}
