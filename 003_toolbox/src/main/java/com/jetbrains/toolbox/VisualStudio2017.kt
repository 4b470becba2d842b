/*
 * Asks the native Win32 interop layer for Visual Studio 2017+ installations and turns each
 * callback into a VisualStudio2017Instance. A local strings table supplies the warning text used
 * when enumeration fails.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

object VisualStudio2017 {
  private val strings: Array<String> = readStrings()

  /**
   * Enumerates all Visual Studio 2017+ instances reported by the native interop layer.
   */
  fun enumerateInstances(): List<VisualStudio2017Instance> {
    try {
      val instances = mutableListOf<VisualStudio2017Instance>()

      // Each callback value is converted with toString and the name is trimmed; instances are kept
      // in callback order.
      NativeInteropWin32.enumerateVisualStudio2017PlusInstances { instanceId, instanceName, instancePath, hive ->
        instances.add(VisualStudio2017Instance(instanceId.toString(), instanceName.toString().trim(),
            instancePath.toString(), hive.toString()))
      }

      return instances
    }
    catch (t: Throwable) {
      Logger.warn(t, strings[4])
    }

    return listOf()
  }

  /**
   * Builds the table of encoded strings used by this object.
   */
  @Suppress("UNCHECKED_CAST")
  private fun readStrings(): Array<String> {
    // Uses the same chunk scheme as VisualStudio.readStrings. The first part uses key 43 with
    // initial chunk length 22, the second part key 83 with initial length 48, filling 6 slots.
    val table = arrayOfNulls<String>(6)
    var count = 0
    var data = ""
    var dataLength = "".length
    var chunkLength = 0x16
    var offset = -1
    var key = 43
    var secondPart = false
    while (true) {
      offset++
      val chunk = data.substring(offset, offset + chunkLength)
      table[count++] = unmask(key, maskChars(chunk))
      offset += chunkLength
      if (offset < dataLength) {
        chunkLength = data[offset].code
        continue
      }
      if (secondPart) break
      data = ""
      dataLength = "".length
      chunkLength = '0'.code
      offset = -1
      key = 83
      secondPart = true
    }
    return table as Array<String>
  }

  private fun maskChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x65).toChar()
    }
    return chars
  }

  private fun unmask(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val salt = when (index % 7) {
        0 -> 125
        1 -> 63
        2 -> 53
        3 -> 46
        4 -> 106
        5 -> 65
        else -> 101
      }
      chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
