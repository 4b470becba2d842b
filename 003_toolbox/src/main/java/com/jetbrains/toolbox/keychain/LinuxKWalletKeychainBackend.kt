/*
 * Stores and reads secrets through a KWallet service reached over the D-Bus session bus. Each
 * operation looks up a remote wallet proxy afresh, trying one interface and object path and then a
 * second pair if the first fails. A probe call on the proxy makes a missing service fail at lookup
 * time. Availability means only that this lookup succeeds. Interface names and paths come from a
 * string table decoded once per class load.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.kotlin.Logger

class LinuxKWalletKeychainBackend: KeychainBackend {

    /**
     * Any failure in the lookup, including both pairs failing, makes the backend report
     * unavailable rather than throw.
     */
    override fun isAvailable(): Boolean {
        try {
            getKwallet()
        } catch (e: Throwable) {
            return false
        }
        return true
    }

    override fun getPassword(service: String, account: String): String? {
        // Each getKwallet call repeats the bus lookup and probe, so one read makes three lookups.
        // The handle from open is what readPassword uses, and the service is passed both before
        // and after the account.
        val handle = getKwallet().open(getKwallet().networkWallet(), 0, service)
        return getKwallet().readPassword(handle, service, account, service)
    }

    override fun setPassword(service: String, account: String, password: String) {
        val handle = getKwallet().open(getKwallet().networkWallet(), 0, service)
        // Like reads, a write opens the wallet afresh and passes the service twice around the
        // account and password.
        getKwallet().writePassword(handle, service, account, password, service)
    }

    private fun getKwallet(): KWallet {
        try {
            return getDBusWallet(STRINGS[7], STRINGS[9])
        } catch (e: Throwable) {
            // Any throwable from the first pair, not only a missing service, triggers the second.
            // If that pair also fails, its exception propagates to the caller.
            return getDBusWallet(STRINGS[12], STRINGS[2])
        }
    }

    private fun getDBusWallet(iface: String, path: String): KWallet {
        // 1 selects the session bus
        val kwallet = DBusConnection.getConnection(1).getRemoteObject(
            iface, path, KWallet::class.java
        )
        // The result is ignored; the call only forces a round trip, so a proxy to an absent
        // service throws here rather than later.
        kwallet.networkWallet()
        Logger.info(STRINGS[10] + iface)
        return kwallet
    }

    companion object {
        // String table, decoded once when the class loads
        private val STRINGS: Array<String> = decodeStrings()

        /**
         * These four public constants are read from the same table, so their values exist only
         * once the companion has decoded it.
         */
        @JvmField
        val KWALLET5_INTERFACE = STRINGS[3]
        @JvmField
        val KWALLET5_PATH = STRINGS[5]
        @JvmField
        val KWALLET_INTERFACE = STRINGS[6]
        @JvmField
        val KWALLET_PATH = STRINGS[0]

        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(15)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 17
            var key = 8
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
                chunkLength = 7
                key = 31
                position = -1
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x15).toChar()
            }
            return chars
        }

        /**
         * Uses the same seven-position cycling-mask xor as the other keychain files, with this
         * class's own mask values.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 79
                    1 -> 48
                    2 -> 88
                    3 -> 100
                    4 -> 127
                    5 -> 9
                    else -> 21
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
