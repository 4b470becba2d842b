/*
 * Defines buffer sizes and two blocking helpers that fill an array-backed ByteBuffer from an
 * InputStream and report whether any bytes arrived. Both write into the buffer's backing array at
 * its current position and advance the position themselves. They stop when read returns 0 or -1 or
 * the buffer is full. A private string table is built at file initialization by the decode helpers
 * at the end.
 */
package com.jetbrains.toolbox.processes

import java.io.InputStream
import java.nio.ByteBuffer

internal const val CHAR_BUFFER_SIZE = 16 * 1024

internal const val BYTES_BUFFER_SIZE = 32 * 1024

private val lookupStrings = arrayOfNulls<String>(4).also { strings ->
  // Encoded strings are packed in two parts; every run after the first is preceded by its length
  var index = 0
  var encoded = ""
  var end = encoded.length
  var runLength = 6
  var key = 50
  var pos = -1
  var secondPart = false
  while (true) {
    pos++
    strings[index++] = decodeString(key, toKeyChars(encoded.substring(pos, pos + runLength)))
    pos += runLength
    if (pos < end) {
      runLength = encoded[pos].code
      continue
    }
    if (secondPart) break
    secondPart = true
    encoded = ""
    end = encoded.length
    runLength = 6
    key = 9
    pos = -1
  }
}

/**
 * buff must expose an accessible array; array() throws for direct or read-only buffers.
 */
fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult {
  var amountRead = 0
  while (true) {
    // arrayOffset is added because the buffer may view a slice of a larger array.
    val ret = this.read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())

    if (ret > 0) {
      amountRead += ret
      // Writing into the array does not move the position, so it is advanced by hand: position 10,
      // remaining 22, and 8 bytes read give position 18 and remaining 14.
      buff.position(buff.position() + ret)
      Thread.yield()
    }
    if (ret <= 0 || !buff.hasRemaining()) break
  }
  // NOT_AVAILABLE covers end of stream and a buffer that had no room.
  return if (amountRead > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}

/**
 * Stops once the buffer is full; it does not read past it.
 */
fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
  var amountRead = 0
  while (true) {
    val ret = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())

    if (ret > 0) {
      amountRead += ret
      buff.position(buff.position() + ret)
      Thread.yield()
    }
    if (ret <= 0 || !buff.hasRemaining()) break;
  }
  return if (amountRead > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}

private fun toKeyChars(key: String): CharArray {
  val chars = key.toCharArray()
  // single-character strings get an extra xor
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 126).toChar()
  }
  return chars
}

private fun decodeString(num: Int, chars: CharArray): String {
  // xor every char with the key and a position-dependent mask
  for (i in chars.indices) {
    val k = when (i % 7) {
      0 -> 116
      1 -> 1
      2 -> 17
      3 -> 69
      4 -> 116
      5 -> 91
      else -> 126
    }
    chars[i] = (chars[i].code xor (num xor k)).toChar()
  }
  return String(chars).intern()
}
