/*
 * Keeps secrets in an OS keychain backend that is picked once, when the object is built. On
 * Windows and macOS the native backend is used. On Linux a list of candidate backends is probed in
 * order, and a file-backed store is the fallback. Every read and write goes through one lock and
 * then the chosen backend. Failures are logged, not thrown. Log messages and lookup names come
 * from a string table that is decoded once, when the class loads.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import org.tinylog.kotlin.Logger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class KeychainImpl : Keychain {
    /**
     * Set once in init and never replaced, so every call on this instance goes to the same
     * backend.
     */
    private val keyring: KeychainBackend
    /**
     * Serialises all backend calls from this instance; it is reentrant, so a thread that already
     * holds it would not block itself.
     */
    private val myLock = ReentrantLock()

    init {
        keyring = when {
            OS.isWindows() -> WindowsKeychainBackend()
            OS.isMac() -> MacosKeychainBackend()
            OS.isLinux() -> {
                val storageFile = StandardPaths.appLocalDataLocationFile / STRINGS[14]
                // When the environment variable named in the table matches the expected value,
                // KWallet is tried before libsecret; otherwise only libsecret is tried. Either
                // way, the file-backed store under the app's local data folder is the fallback.
                if (System.getenv(STRINGS[3]) == STRINGS[4]) {
                    firstAvailable(
                        listOf(
                            LinuxKWalletKeychainBackend(),
                            LinuxLibsecretKeychainBackend()
                        ),
                        InsecureKeychainBackend(storageFile)
                    )
                } else {
                    firstAvailable(
                        listOf(LinuxLibsecretKeychainBackend()),
                        InsecureKeychainBackend(storageFile)
                    )
                }
            }
            else -> {
                // Any OS other than Windows, macOS or Linux makes construction fail.
                throw NotImplementedError(STRINGS[12] + STRINGS[15])
            }
        }
    }

    override fun writeToKeychain(key: String, secret: String, service: String) {
        myLock.withLock {
            try {
                keyring.setPassword(service, key, secret)
            } catch (e: Throwable) {
                // Write failures are logged and swallowed, so the caller gets no signal that the
                // secret was not stored.
                Logger.error(e, STRINGS[8] + key + STRINGS[9])
            }
        }
    }

    override fun fetchFromKeychain(key: String, service: String): String? {
        myLock.withLock {
            var secret: String? = null
            try {
                secret = keyring.getPassword(service, key)

            } catch (e: Throwable) {
                // A failed read is logged at info level and reaches the caller only as a null
                // result.
                Logger.info(e, STRINGS[0] + key + STRINGS[1] + e.message)
            }
            return secret
        }
    }

    @Suppress("SuspiciousIndentation")
    private fun firstAvailable(backends: List<KeychainBackend>, fallback: KeychainBackend): KeychainBackend {
        // Backends are probed in list order, and the first that reports itself available wins. A
        // probe that throws is logged and treated as unavailable. The fallback is returned without
        // being probed.
        for (backend in backends) {
            try {
                if (backend.isAvailable()) {
                    return backend
                }
            } catch (e: Throwable) {
                Logger.warn(e, STRINGS[5])
            }
        }
        Logger.warn(STRINGS[11])
        return fallback
    }

    private companion object {
        // String table, decoded once when the class loads
        private val STRINGS: Array<String> = decodeStrings()

        /**
         * Each pass reads chunks from data. The first chunk's length is preset, and after each
         * chunk the next character gives the length of the following one. When the first pass runs
         * out, a second pass restarts with its own data, chunk length and key, and the loop ends
         * after that pass.
         */
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(16)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 4
            var key = 102
            var position = -1
            var lastPart = false
            while (true) {
                position++
                strings[count++] = decodeChunk(key, prepareChunk(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < dataLength) {
                    // each further chunk is prefixed by its length
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) break
                data = ""
                dataLength = data.length
                chunkLength = 14
                key = 38
                position = -1
                lastPart = true
            }
            // The cast relies on the two passes having filled all 16 slots.
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        /**
         * Only a one-character chunk gets this extra xor on its single character; longer chunks
         * pass through unchanged.
         */
        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x68).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a mask that cycles every seven positions, so index
         * 7 uses the same mask as index 0. The result is interned, so equal strings share one
         * instance.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 29
                    1 -> 35
                    2 -> 95
                    3 -> 65
                    4 -> 124
                    5 -> 116
                    else -> 104
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
