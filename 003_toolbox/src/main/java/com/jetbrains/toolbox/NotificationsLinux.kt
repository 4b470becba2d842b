/*
 * Handles Linux desktop integration over the D-Bus session bus. Messages go out as desktop
 * notifications through a remote notifications object, while update counts and progress go out as
 * a signal carrying a property map. D-Bus failures are caught and logged, not thrown to callers.
 * Names, paths and keys come from a twenty-slot string table built at class load.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.kotlin.Logger

class NotificationsLinux : Notifications {
    /**
     * Starts at 0. Each ID that Notify returns replaces it and is passed back on the next call.
     */
    private var myPreviousNotificationId = UInt32(0L)

    override suspend fun showInfoMessage(message: String) {
        showNotification(Notifications.defaultTitle, OSLinksLinux.iconFilename, message)
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(Notifications.defaultTitle, strings[4], message)
    }

    override fun setUpdatesCount(count: Long) {
        // Sends two properties: a flag that is true only for a positive count, and the count
        // itself.
        sendMessageToLauncherEntry(strings[17] to (count > 0), strings[18] to count)
    }

    override fun setProgress(progress: ProgressData) {
        val maxValue = progress.totalSteps
        val visibleValue = progress.currentStep
        val isProgressVisible = maxValue > 0 && visibleValue <= maxValue
        val progressState = progress.progressType
        val props = mutableListOf<Pair<String, Any>>()
        // The flag is always sent and is true only when progress is visible and of NORMAL type, so
        // any other type turns it off.
        props += strings[1] to (isProgressVisible && progressState == ActionProgress.ProgressType.NORMAL)
        // Step 3 of 4 sends 0.75. Step 5 of 4 is not visible, so only the false flag goes out.
        if (isProgressVisible) props += strings[11] to visibleValue.toDouble() / maxValue.toDouble()
        sendMessageToLauncherEntry(*props.toTypedArray())
    }

    private fun sendMessageToLauncherEntry(vararg props: Pair<String, Any>) {
        val msg = strings[0]
        try {
            // The getter fetches a connection on each access.
            val bus = mySessionBus
            val signal = DBusSignal(
                null, "", strings[6], strings[14],
                strings[3], strings[8], HashMap<String, Any>().apply { putAll(props) }
            )
            bus.sendSignal(signal)
        } catch (e: Throwable) {
            // Any Throwable, including a failed bus connection, is logged and swallowed.
            Logger.error(e, msg + e.message)
        }
    }

    private val mySessionBus: DBusConnection
        get() = DBusConnection.getConnection(DBusConnection.SESSION)

    private fun showNotification(title: String, icon: String, message: String) {
        val notifyMsg = strings[2]
        try {
            try {
                val bus = mySessionBus
                val notifyService = bus.getRemoteObject(
                    strings[13],
                    strings[12],
                    INotifications::class.java
                ) as INotifications

                myPreviousNotificationId = notifyService.Notify(
                    title, myPreviousNotificationId,
                    icon, title, message,
                    listOf(), mapOf(strings[10] to Variant(strings[9])),
                    NOTIFICATION_TIMEOUT
                )
            } catch (e: Throwable) {
                // Failures in the lookup or in Notify are logged here as warnings and do not
                // propagate.
                org.tinylog.Logger.warn(e, strings[15] + e.message)
            }
        } catch (e: Throwable) {
            Logger.error(e, notifyMsg + e.message)
        }
    }

    companion object {
        // String table is kept obfuscated and decoded once when the class is loaded
        private val strings = decodeStrings()

        @JvmField
        val NOTIFICATIONS_INTERFACE: String = strings[16]
        @JvmField
        val NOTIFICATIONS_PATH: String = strings[19]
        const val NOTIFICATION_TIMEOUT = 5000

        /**
         * The second segment starts at the index the first one returns, and each segment has its
         * own first length and key.
         */
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(20)
            var index = 0
            index = decodeSegment("", 24, 62, strings, index)
            decodeSegment("", 5, 68, strings, index)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        /**
         * Reads a first chunk of firstLength chars, then each further chunk after a char holding
         * its length. Returns the next free slot so that segments can chain.
         */
        private fun decodeSegment(encoded: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                offset++
                target[index++] = decode(key, mask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) {
                    return index
                }
                // each following chunk is prefixed with its length
                chunkLength = encoded[offset].code
            }
        }

        /**
         * A chunk shorter than two chars has its first char XORed with 0x60.
         */
        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        /**
         * With key 62 at position 0, the salt is 109, so the char is XORed with 83.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 109
                    1 -> 124
                    2 -> 47
                    3 -> 8
                    4 -> 46
                    5 -> 26
                    else -> 96
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
