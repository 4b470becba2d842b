/*
 * Prepares the environment map of a ProcessBuilder before a child process starts. On Windows the
 * inherited variables are replaced by the current user's environment from Win32Integration, and a
 * failure there is logged and leaves the map unchanged. On Linux, variables whose names carry a
 * marker prefix are turned into set or unset instructions for the unprefixed name. One entry is
 * then set to Build.version, and additionalEnvironment is applied last so caller values win.
 * Labels and names come from lookupStrings, which is filled once when the object initializes.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Win32Integration
import org.tinylog.kotlin.Logger

object ProcessRunnerEnvironment {
    fun prepareUserEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): MutableMap<String, String> {
        // builder.environment() is the builder's live map, so every change below applies to the
        // process the builder will start.
        val env = builder.environment()

        if (OS.isWindows) {
            runCatching { Win32Integration.currentUserEnvironment }.onSuccess { userEnv ->
                (env.keys - userEnv.keys).forEach {
                    env.remove(it)
                }

                userEnv.forEach { (key, value) ->
                    env[key] = value
                }
                env.putAll(userEnv)
            }.onFailure { error ->
                Logger.error(error, lookupStrings[0]!! + error.message)
            }
        } else if (OS.isLinux) {
            unsetCustomizedEnvironmentVariables(env)
        }

        // Set after the platform handling so neither step can overwrite it, but
        // additionalEnvironment still can.
        env[lookupStrings[12]!!] = Build.version
        env.putAll(additionalEnvironment)
        return env
    }

    private val lookupStrings = arrayOfNulls<String>(13).also { strings ->
        // Encoded strings are packed in two parts; every run after the first is preceded by its length
        var index = 0
        var encoded = ""
        var end = encoded.length
        var runLength = 45
        var key = 121
        var pos = -1
        var secondPart = false
        while (true) {
            // Steps past the length character, or from -1 to 0 on the first run.
            pos++
            strings[index++] = decodeString(key, toKeyChars(encoded.substring(pos, pos + runLength)))
            pos += runLength
            if (pos < end) {
                // The character after a run gives the next run's length as its code.
                runLength = encoded[pos].code
                continue
            }
            // After the second part is exhausted the table is complete; the decoded runs fill
            // indexes in order.
            if (secondPart) break
            secondPart = true
            encoded = ""
            end = encoded.length
            runLength = 31
            key = 43
            pos = -1
        }
    }

    private val prefix = lookupStrings[2] as String
    private val UNSET_ENV_VAR_MAGIC_VALUE = lookupStrings[7] as String

    private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
        // Iterates over a copy of the keys because the loop removes entries from the map.
        environment.keys.toList().forEach { key ->
            if (key.startsWith(lookupStrings[5]!!)) {
                val value = environment.remove(key).orEmpty()
                val envVar = key.removePrefix(lookupStrings[2]!!)
                // A value equal to lookupStrings[3] deletes the target variable; any other value
                // is copied to it, so a prefixed key with value "bar" sets the unprefixed name to
                // "bar".
                if (value == lookupStrings[3]) {
                    Logger.info(lookupStrings[11]!! + envVar)
                    environment.remove(envVar)
                } else {
                    Logger.info(lookupStrings[8]!! + envVar + lookupStrings[6]!! + value)
                    environment[envVar] = value
                }
            }
        }
    }

    private fun toKeyChars(key: String): CharArray {
        val chars = key.toCharArray()
        // single-character strings get an extra xor
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 12).toChar()
        }
        return chars
    }

    private fun decodeString(num: Int, chars: CharArray): String {
        // xor every char with the key and a position-dependent mask
        for (i in chars.indices) {
            // The mask repeats every seven characters; at position 8, 8 % 7 = 1 picks 5, so that
            // char is xored with num xor 5.
            val k = when (i % 7) {
                0 -> 100
                1 -> 5
                2 -> 11
                3 -> 110
                4 -> 66
                5 -> 33
                else -> 12
            }
            chars[i] = (chars[i].code xor (num xor k)).toChar()
        }
        return String(chars).intern()
    }
}
