/*
 * Turns raw process output bytes into text and hands it to a callback, in whole-line pieces where
 * possible. decode is called repeatedly with a byte buffer in write mode, decodes what it can into
 * outputBuff, emits everything up to the last line break and keeps the rest buffered. force
 * flushes pending text whether or not it ends a line, and end finishes decoding and then flushes.
 */
package com.jetbrains.toolbox.processes

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

internal class ProcessOutputDecoder(charset: Charset, private val outputBuff: CharBuffer, private val callback: (String) -> Unit) {
  /**
   * Malformed or unmappable bytes become U+FFFD instead of raising errors.
   */
  private val decoder = charset.newDecoder()
          .onMalformedInput(CodingErrorAction.REPLACE)
          .onUnmappableCharacter(CodingErrorAction.REPLACE)
          .also { it.replaceWith("\uFFFD") }

  fun decode(buff: ByteBuffer) {
    buff.flipped { buff ->
      decoder.decode(buff, outputBuff, false)
    }

    outputBuff.flipped { output ->
      output.lastIndexOfAny(charArrayOf('\r', '\n')).takeIf { it > 0 }?.let { pos ->
        callback(output.subSequence(0, pos + 1).toString())
        output.position(pos + 1)
      }
    }

    // After compact, remaining() is free space, so with capacity 300 fewer than 200 free triggers
    // force; force empties only outputBuff, so undecoded bytes in buff stay for the next call.
    if (buff.remaining() < 2 * buff.capacity() / 3) {
      force()
    }
    if (outputBuff.remaining() < 2 * outputBuff.capacity() / 3) {
      force()
    }
  }

  fun force() {
    outputBuff.flipped { outputBuff ->
      outputBuff.toString().takeIf { it.isNotEmpty() }?.let {
        callback(it)
      }
    }
    outputBuff.clear()
  }

  fun end(buff: ByteBuffer) {
    buff.flipped { buff ->
      decoder.decode(buff, outputBuff, true)
    }
    // Flushing after the end-of-input decode lets the decoder write any final output before force
    // empties the buffer.
    decoder.flush(outputBuff)
    force()
  }

  /**
   * Flips to read mode for the action and compacts back to write mode even if it throws, keeping
   * unread data at the front.
   */
  private inline fun <R> ByteBuffer.flipped(action: (ByteBuffer) -> R) = try {
    flip()
    action(this)
  }
  finally {
    compact()
  }

  private inline fun <R> CharBuffer.flipped(action: (CharBuffer) -> R) = try {
    flip()
    action(this)
  }
  finally {
    compact()
  }
}
