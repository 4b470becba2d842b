/*
 * Converts CommonEvent values to and from JSON by hand, so it throws SerializationException for
 * any encoder or decoder that is not JSON. Decoding reads the whole element as a tree and picks
 * the subtype by whether one key is present. Encoding writes three entries for each subtype. Keys,
 * the descriptor name and error messages all come from the strings array, which is built once when
 * the object is initialized.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

public object CommonEventSerializer : KSerializer<CommonEvent> {
  // The serializer's strings are kept encoded and decoded once when the object is initialized.
  private val strings: Array<String> = decodeStrings()

  /**
   * This must stay below strings, because property initializers run in declaration order and
   * strings has to be filled first.
   */
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor(strings[10])

  override fun deserialize(decoder: Decoder): CommonEvent {
    val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException(strings[13])
    val tree = jsonDecoder.decodeJsonElement()
    val jsonObject = tree as? JsonObject ?: throw SerializationException(strings[3])
    return when {
      // An object holding this key is decoded as a CountEvent; every other object, even an empty
      // one, is decoded as a StateEvent.
      jsonObject.containsKey(strings[11]) -> jsonDecoder.json.decodeFromJsonElement(CommonEvent.CountEvent.serializer(), jsonObject)
      else -> jsonDecoder.json.decodeFromJsonElement(CommonEvent.StateEvent.serializer(), jsonObject)
    }
  }

  override fun serialize(encoder: Encoder, value: CommonEvent) {
    val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException(strings[0])
    val element = when (value) {
      is CommonEvent.CountEvent -> JsonObject(
        mapOf(
          strings[5] to JsonPrimitive(value.id),
          strings[6] to value.data,
          strings[2] to JsonPrimitive(value.count)
        )
      )

      is CommonEvent.StateEvent -> JsonObject(
        mapOf(
          strings[4] to JsonPrimitive(value.id),
          strings[9] to value.data,
          strings[8] to JsonPrimitive(value.state)
        )
      )
    }
    jsonEncoder.encodeJsonElement(element)
  }

  private fun decodeStrings(): Array<String> {
    val decoded = ArrayList<String>(14)
    decodeSegment("", 36, 28, decoded)
    decodeSegment("", 7, 8, decoded)
    return decoded.toTypedArray()
  }

  // Each segment holds length-prefixed entries; the first entry's length is given separately.
  private fun decodeSegment(source: String, firstLength: Int, key: Int, into: MutableList<String>) {
    var length = firstLength
    var index = -1
    while (true) {
      // This skips the length character that comes before each entry after the first; for the
      // first entry, index moves from -1 to 0.
      index++
      into += decode(key, source.substring(index, index + length))
      index += length
      if (index >= source.length) {
        return
      }
      // The next entry's length is the code of the character that directly follows the current
      // entry.
      length = source[index].code
    }
  }

  private fun decode(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x50).toChar()
    }
    for (position in chars.indices) {
      // The masks repeat every seven positions; position 8 uses mask 34, so with key 28 that
      // character is XORed with 28 xor 34 = 62.
      val mask = when (position % 7) {
        0 -> 41
        1 -> 34
        2 -> 12
        3 -> 99
        4 -> 75
        5 -> 100
        else -> 80
      }
      chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
