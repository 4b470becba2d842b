package com.jetbrains.toolbox

import java.io.File

// Obfuscated string table, decoded when the file's properties are initialized
private val strings: Array<String?> = decodeStrings()

@JvmField
val settings_intellij_platform: String = strings[10]!!

private val ide_no_platform_update_property : String = strings[7]!!

@JvmField
val model_reset_to_defaults: String = strings[3]!!

@JvmField
val model_xmx: String = strings[21]!!

@JvmField
val model_default_xmx: String = strings[5]!!

@JvmField
val model_data_location : String = strings[14]!!

val env_idea_vmoptions_file : String = strings[0] + (if (OS.isWindows()) strings[2] else "") + strings[9]

fun editVmOptions(path: File, editor: (VmOptionsEditor) -> Unit) {
  val executed_editor = VmOptionsEditor.readVmOptions(path)
  editor(executed_editor)
  executed_editor.save(path)
}


fun getCommonDataFolder(configPath: String?, systemPath : String?): String {
  if(configPath.isNullOrBlank() || systemPath.isNullOrBlank())
    return ""

  val left: String = normalizeVmOptionsPath(configPath)
  val right: String = normalizeVmOptionsPath(systemPath)
  val common: String = left.commonPrefixWith(right)
  if (left != (common + strings[11]) || right != (common + strings[4])) {
    return ""
  }

  return File(common.trimEnd('/')).canonicalPath
}

fun getChannelVmOptionsPath(item : LiteLocalFeedItem) : File = item.applicationDir.let { div(it.parentFile, it.name + strings[1]) }

fun LiteLocalFeedItem.getPluginsPath() = applicationDir.let { div(it.parentFile, it.name + strings[15]) }

private fun normalizeVmOptionsPath(raw: String): String {
  return raw.trim().replace(strings[16]!!, "").replace("", "")
}

// Two encoded blocks, each a sequence of entries preceded by their length
private fun decodeStrings(): Array<String?> {
  val decoded = arrayOfNulls<String>(22)
  var count = 0
  for ((data, key, firstLength) in listOf(Triple("", 29, 4), Triple("", 7, 6))) {
    var length = firstLength
    var start = -1
    while (true) {
      start++
      decoded[count++] = decodeString(key, data.substring(start, start + length))
      start += length
      if (start >= data.length) break
      length = data[start].code
    }
  }
  return decoded
}

private fun decodeString(key: Int, text: String): String {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x52).toChar()
  }
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 64
      1 -> 3
      2 -> 38
      3 -> 11
      4 -> 7
      5 -> 41
      else -> 82
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
