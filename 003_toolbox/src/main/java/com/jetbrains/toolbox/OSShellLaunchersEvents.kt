/*
 * Keeps OS shell launcher scripts in step with the application model by rebuilding them on three
 * triggers: channel settings updates, a change to the shellScripts setting, and a local feed
 * update of the model. Each trigger runs fullUpdateLinks, which works on the IO dispatcher and
 * passes each eligible local entry to OSShellLaunchers.createShellScript.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.util.onChange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class OSShellLaunchersEvents(
    internal val model: ApplicationManagerModelHolder,
    private val links: OSShellLaunchers,
    channelSettings: ChannelSettingsManager,
    selfSettings: SettingsManager,
    applicationManager: ApplicationManagerImpl
) {
    private companion object {
        private fun updateMessage(): String {
            return decodeString(55, toKeyChars(""))
        }

        // Single-character literals get an extra xor before decoding.
        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        // Decodes an obfuscated literal with a seed and a repeating seven-value key.
        private fun decodeString(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 109
                    1 -> 57
                    2 -> 83
                    3 -> 42
                    4 -> 6
                    5 -> 127
                    else -> 34
                }
                // Each char is xored with seed xor a position key; with seed 55 at index 8, 8 % 7
                // = 1 gives key 57, so the char is xored with 55 xor 57 = 14.
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            // intern returns the pooled instance of the decoded text.
            return String(chars).intern()
        }
    }

    init {
        channelSettings.channelSettingsUpdated {
            fullUpdateLinks()
        }

        selfSettings.launch {
            selfSettings.settings.onChange { old, new ->
                if (old.shellScripts != new.shellScripts) {
                    fullUpdateLinks()
                }
            }
        }

        applicationManager.onModelUpdated {
            // Other update reasons are ignored.
            if (it == ModelUpdateReason.LOCAL_FEED_UPDATED) {
                // fullUpdateLinks suspends, so it needs a coroutine from applicationManager's
                // scope.
                applicationManager.launch {
                    fullUpdateLinks()
                }
            }
        }
    }

    private suspend fun fullUpdateLinks() {
        // coroutineScope returns only after the IO job has handled every entry, and passes on any
        // failure from it.
        coroutineScope {
            launch(Dispatchers.IO) {
                Logger.info(updateMessage())

                val entries = model.getModel().localEntries
                for (entry in entries) {
                    callLinkUpdate(entry)
                }
            }
        }

    }

    private suspend fun callLinkUpdate(item: ApplicationManagerModelLocalEntry) {
        // Detected, legacy and installing entries get no script.
        if (item.isDetected) return
        if (item.isLegacy) return
        if (item.isInstalling) return

        links.createShellScript(item.localItem)
    }
}
