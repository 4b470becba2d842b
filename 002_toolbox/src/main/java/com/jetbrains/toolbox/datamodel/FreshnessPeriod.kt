/*
 * Pairs a freshness value with the instant it holds until, and makes that instant round-trip
 * through kotlinx.serialization as a UTC ISO-8601 string. The nested serializer calls the
 * companion's format and parse helpers, so both directions share one format. The serializer's
 * descriptor name is taken from a string table built once, when the serializer object is
 * initialized and before any encode or decode.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class FreshnessPeriod(
    val freshness: Freshness,
    @Serializable(with = FreshnessDateSerializer::class)
    val until: Instant
) {
    companion object {

        public val zoneOffset: ZoneOffset = ZoneOffset.UTC

        public fun parseFreshnessDate(date: String): Instant = parseDateTime(date, zoneOffset)

        /**
         * ISO_INSTANT always writes in UTC with a trailing Z, so this output does not depend on
         * zoneOffset.
         */
        public fun formatFreshnessDate(date: Instant): String = DateTimeFormatter.ISO_INSTANT.format(date)

        @Serializer(forClass = Instant::class)
        public object FreshnessDateSerializer : KSerializer<Instant> {
            // Strings unpacked from length-prefixed, XOR-scrambled blobs
            private val strings: Array<String> = unpackStrings()

            // The primitive STRING kind makes formats carry the instant as a single string value;
            // the descriptor name is the fourth unpacked entry.
            override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(strings[3],
                PrimitiveKind.STRING)

            public override fun serialize(encoder: Encoder, value: Instant) {
                encoder.encodeString(formatFreshnessDate(value))
            }

            public override fun deserialize(decoder: Decoder): Instant =
                parseFreshnessDate(decoder.decodeString())

            // Reads each blob as consecutive records: the first record's length comes from
            // firstLengths, and each later length is the code of the character right after the
            // previous record, which is then skipped. Records are unscrambled with their blob's
            // key and stored in order; requireNoNulls demands all four slots be filled.
            private fun unpackStrings(): Array<String> {
                val result = arrayOfNulls<String>(4)
                var index = 0
                val blobs = arrayOf("", "")
                val keys = intArrayOf(49, 48)
                val firstLengths = intArrayOf(7, 5)
                for (part in blobs.indices) {
                    val blob = blobs[part]
                    var length = firstLengths[part]
                    var position = -1
                    while (true) {
                        position++
                        result[index++] = unscramble(keys[part], blob.substring(position, position + length))
                        position += length
                        if (position >= blob.length) {
                            break
                        }
                        length = blob[position].code
                    }
                }
                return result.requireNoNulls()
            }

            // Each character is XORed with the key combined with a mask picked by index modulo 7,
            // so the masks repeat every seven characters; for example, key 49 at index 0 gives 49
            // xor 50 = 3. A one-character input is XORed with 0x60 first.
            private fun unscramble(key: Int, text: String): String {
                val chars = text.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x60).toChar()
                }
                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 50
                        1 -> 67
                        2 -> 55
                        3 -> 47
                        4 -> 75
                        5 -> 88
                        else -> 96
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }
    }
}
