/*
 * Turns a detected Visual Studio executable path, version and hive into a LocalFeedItem, together
 * with its RemoteFeedItem, package arguments and LocalChannel, and reads the hive and instance ID
 * back out of such items. The channel ID joins the instance ID and the hive. getInstanceId
 * therefore relies on getHive finding the hive in the package arguments written when the item was
 * built. Every literal comes from the strings table, which readStrings fills once when the
 * companion object initialises, so table indices must stay in step with the table's order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import java.io.File

/**
 * Helpers for building and inspecting Visual Studio feed items and channels on Windows.
 */
class VisualStudio {
    companion object {
        /**
         * Produced by the separate maskTypeChars and unmaskType pair with key 89, not taken from
         * the shared strings table.
         */
        private val VS_APP_TYPE: String = unmaskType(89, maskTypeChars(""))

        /**
         * Filled before any companion method runs; each strings[i] used below is a fixed position
         * in this table of 23 entries.
         */
        private val strings: Array<String> = readStrings()

        /**
         * Creates a feed item for a specified Visual Studio installation.
         */
        fun makeVisualStudioFeedItem(devenvExePath: File, version: String, hive: String, instanceId: String?, presentableVersion: String): LocalFeedItem {
            // When there is a hive, this suffix is appended to both the display name and the
            // channel description; an empty hive leaves both without it.
            val packageArgs = if (hive.isEmpty()) "" else strings[18] + hive + strings[3]
            // Stores a flag and the hive as two consecutive arguments, so the hive can later be
            // found as the element after its marker.
            val visualStudioShortNamesArg = if (hive.isNotEmpty()) listOf(strings[17], hive) else emptyList()
            val visualStudioApplicationType = applicationTypeForVersion(version)
            val visualStudioDisplayName = "$presentableVersion$packageArgs"

            val iconUrl = getIconUrlFromExe(devenvExePath)

            val remoteFeedItem = RemoteFeedItem(
                    applicationType = visualStudioApplicationType,
                    name = visualStudioDisplayName,
                    iconUrl = iconUrl,
                    homeUrl = strings[13],
                    version = version,
                    majorVersion = ApplicationMajorVersion.MAX,
                    build = version,
                    quality = ApplicationQuality.default,
                    `package` = ApplicationPackage(
                            RemoteOs.Windows,
                            ApplicationPackageType.Copy,
                            "",
                            0L,
                            command = strings[0],
                            arguments = visualStudioShortNamesArg
                    )
            )

            // There are two description formats. Without a hive it is one prefix plus the
            // presentable version. With a hive it is another prefix, then the version after one
            // substring replacement, then the hive suffix.
            val channelDescription = if (packageArgs.isEmpty()) { "${strings[1]}$presentableVersion" } else {
              val simplifiedVersion = presentableVersion.replace(strings[16], strings[21])
              "${strings[11]}$simplifiedVersion$packageArgs"
            }

            // The executable's directory becomes the location of the detected item.
            val parentDir = devenvExePath.parent

            // The channel is built from the same hive and instanceId, so getHive and getInstanceId
            // can recover them from the returned item.
            return LocalFeedItem.detectedApplication(remoteFeedItem, parentDir, getChannel(hive, instanceId), null, channelDescription)
        }

        /**
         * Extracts the instance ID from the channel of a Visual Studio LocalFeedItem.
         */
        fun getInstanceId(feedItem: LocalFeedItem): String? {
            val hive = getHive(feedItem)
            // Reverses getChannel. An ID equal to the bare hive or to the fixed fallback entry
            // means there is no instance. Otherwise, stripping the hive suffix leaves the instance
            // ID; for example, channel ID inst1H with hive H yields inst1.
            return if (feedItem.channel.channelId == hive || feedItem.channel.channelId == strings[19]) {
                null
            } else feedItem.channel.channelId.removeSuffix(hive)
        }

        /**
         * Extracts the hive from the package arguments of a Visual Studio LocalFeedItem.
         */
        fun getHive(feedItem: LocalFeedItem): String {
            var result = ""
            val arguments = feedItem.feedItem.`package`.arguments
            // Takes the element right after the marker argument; a missing marker, or one in last
            // position, yields the empty result instead of an out-of-range read.
            val rootSuffixIndex = arguments.indexOf(strings[8])
            if (rootSuffixIndex != -1 && rootSuffixIndex < arguments.size - 1) result = arguments[rootSuffixIndex + 1]
            return result
        }

        fun isVisualStudioApplicationType(applicationType: String): Boolean {
            // A prefix test, so any version-suffixed type string that starts with this entry
            // matches.
            return applicationType.startsWith(strings[12])
        }

        private fun applicationTypeForVersion(vsVersion: String): String {
            // Appends the raw version to the base type entry; for example, version 15.0 gives that
            // entry followed by 15.0.
            return strings[9] + vsVersion
        }

        /**
         * Creates the LocalChannel that represents a Visual Studio installation.
         */
        fun getChannel(hive: String, instanceId: String?): LocalChannel {
            // Uses instance ID plus hive when an instance is known. Otherwise it uses the hive
            // alone, or a fixed table entry when the hive is empty as well.
            val channelId = if (instanceId != null) {
                instanceId + hive
            } else {
                if (hive.isEmpty()) strings[15] else hive
            }

            // Every channel is marked detected and not installing, and carries the base type entry
            // without any version suffix.
            return LocalChannel(
                    isDetected = true,
                    channelDirectory = File(""),
                    applicationType = strings[9],
                    channelId = channelId,
                    installing = false
            )
        }

        /**
         * Builds the table of encoded strings used by this class.
         */
        @Suppress("UNCHECKED_CAST")
        private fun readStrings(): Array<String> {
            // The loop reads chunkLength characters starting one past offset and unmasks them into
            // the next slot. It then uses the code of the character just after the chunk as the
            // next chunk's length. When the first data runs out, it restarts once on a second data
            // with key 16 and initial length 2, and stops when that part ends.
            val table = arrayOfNulls<String>(23)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 10
            var offset = -1
            var key = 19
            var secondPart = false
            while (true) {
                offset++
                val chunk = data.substring(offset, offset + chunkLength)
                // Slots fill in read order, so a slot's position is the index the methods above
                // use.
                table[count++] = unmask(key, maskChars(chunk))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) break
                data = ""
                dataLength = "".length
                chunkLength = 2
                offset = -1
                key = 16
                secondPart = true
            }
            // The unchecked cast assumes all 23 slots were filled by the loop.
            return table as Array<String>
        }

        private fun maskChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-character chunk gets this extra XOR with 0x57; longer chunks reach unmask
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x57).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt cycles with period 7 by position and is XORed with the key. For
                // example, with key 19 at index 8, 8 % 7 = 1 picks salt 112, so that character is
                // XORed with 19 xor 112 = 99.
                val salt = when (index % 7) {
                    0 -> 80
                    1 -> 112
                    2 -> 111
                    3 -> 4
                    4 -> 34
                    5 -> 72
                    else -> 87
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // Interning makes equal results share one String instance.
            return String(chars).intern()
        }

        private fun maskTypeChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Follows the same scheme as maskChars, but uses 0x64 here and a separate salt cycle
            // in unmaskType.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x64).toChar()
            }
            return chars
        }

        private fun unmaskType(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 66
                    1 -> 3
                    2 -> 27
                    3 -> 68
                    4 -> 5
                    5 -> 121
                    else -> 100
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
