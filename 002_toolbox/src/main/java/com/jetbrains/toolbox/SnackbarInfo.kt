/*
 * Builds the in-app snackbar notifications. The private constructor means instances come only from
 * the companion factories. Each factory passes header, body and optional action and dismiss
 * labels, mostly through i18n.tr, and may set a Notification type and a display duration. Most
 * text comes from the `strings` table, which is decoded when the companion initializes. The header
 * and body are then folded into `legacyMessage`, and the two labels into `legacyActionLabel`.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.Notification
import com.jetbrains.toolbox.i18n.i18n

/**
 * Header, body and labels are plain parameters, not properties, so the two joins at the end are
 * their only use. Without overrides, the notification type is null and the duration is Indefinite.
 */
class SnackbarInfo private constructor(
    header: String,
    body: String,
    actionLabel: String? = null,
    dismissLabel: String? = null,
    val notificationType: Notification? = null,
    val duration: InAppNotificationDuration = InAppNotificationDuration.Indefinite,
) {
    companion object {
        /**
         * Unlike the other factories, these four table entries go in as they are, without i18n.tr.
         */
        fun test() = SnackbarInfo(strings[2], strings[50], strings[36], strings[35])

        /**
         * The compatibility issues are joined one per line and passed as a format argument with
         * the version.
         */
        fun incompatibleUpdate(version: String, compatibilityIssues: List<String>) = SnackbarInfo(
            i18n.tr(strings[4]),
            i18n.tr(strings[20], strings[41], version, compatibilityIssues.joinToString("\n")),
            actionLabel = i18n.tr(strings[45]),
            notificationType = Notification.IncompatibleUpdate
        )

        /**
         * The caller's error text becomes the body unchanged; only the header and labels are
         * translated.
         */
        fun updateError(error: String): SnackbarInfo {
            return SnackbarInfo(
                i18n.tr(strings[15]), error,
                i18n.tr(strings[5]),
                i18n.tr(strings[21]),
                notificationType = Notification.UpdateError,
                duration = InAppNotificationDuration.Long,
            )
        }

        fun toolLogsNotFound(toolName: String): SnackbarInfo {
            return SnackbarInfo(
                i18n.tr(strings[24]),
                i18n.tr(strings[6], toolName),
                actionLabel = i18n.tr(strings[45]),
                duration = InAppNotificationDuration.Short,
            )
        }

        /**
         * Subject, issuer, expiry and SHA-256 fingerprint go to i18n.tr as four arguments.
         */
        fun untrustedCertificate(certInfo: CertificateTrustRequest) = SnackbarInfo(
            i18n.tr(strings[38]),
            i18n.tr(strings[48], certInfo.subject, certInfo.issuer, certInfo.validTo, certInfo.sha256fingerprint),
            i18n.tr(strings[9]),
            i18n.tr(strings[30]),
            notificationType = Notification.UntrustedCertificate,
        )

        fun statisticsWasSent(): SnackbarInfo {
            return SnackbarInfo(
                i18n.tr(strings[25]),
                i18n.tr(strings[49]),
                actionLabel = i18n.tr(strings[45])
            )
        }

        /**
         * Here the tool name goes into the header, not the body.
         */
        fun uninstallFeedback(toolName: String): SnackbarInfo {
            return SnackbarInfo(
                i18n.tr(strings[19], toolName),
                i18n.tr(strings[16]),
                actionLabel = i18n.tr(strings[27]),
                dismissLabel = i18n.tr(strings[11]),
                notificationType = Notification.UninstallFeedback,
                duration = InAppNotificationDuration.Long,
            )
        }

        /**
         * Besides the proxy URL, one table entry is passed untranslated as a second argument.
         */
        fun editProxySettings(proxyUrl: String): SnackbarInfo {
            return SnackbarInfo(
                i18n.tr(strings[13]),
                i18n.tr(strings[40], proxyUrl, strings[18]),
                i18n.tr(strings[12]),
                i18n.tr(strings[52]),
                notificationType = Notification.EditProxySettings,
            )
        }

        /** The result of a check for updates that the user asked for. */
        fun checkForUpdates(message: String) = SnackbarInfo(
            i18n.tr("Check for updates"),
            message,
            duration = InAppNotificationDuration.Short,
        )

        fun closeIDEs(): SnackbarInfo {
            return SnackbarInfo(
                i18n.tr(strings[10]),
                i18n.tr(strings[31]),
                i18n.tr(strings[14]),
                i18n.tr(strings[21]),
                notificationType = Notification.CloseIDEs,
            )
        }

        // Decodes the packed string table: two length-prefixed blocks, each with its own key.
        private val strings: Array<String> = run {
            // Holds 53 slots; index moves up one per chunk across both blocks, so the chunks must
            // total exactly 53.
            val result = arrayOfNulls<String>(53)
            var index = 0
            var data = ""
            var length = data.length
            // Only the first chunk's length comes from a constant. Each later length is the char
            // code of the prefix char that sits right after the previous chunk.
            var chunkLength = ' '.code
            var offset = -1
            var key = 56
            var secondBlock = false
            while (true) {
                // Steps past the prefix char. From the starting -1, the first chunk begins at 0.
                offset++
                result[index++] = decode(key, prepare(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                // When the first block runs out, the data, key and first length are reset and the
                // loop goes on; the second exhaustion ends it.
                if (secondBlock) break
                data = ""
                length = data.length
                chunkLength = '2'.code
                offset = -1
                key = 27
                secondBlock = true
            }
            // The cast assumes every slot was filled.
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra xor with 0x1b before decode.
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            var position = 0
            while (position < chars.size) {
                // The mask repeats every 7 positions; for example, position 8 uses 8 % 7 = 1, so
                // mask 61.
                val mask = when (position % 7) {
                    0 -> 107
                    1 -> 61
                    2 -> 88
                    3 -> 95
                    4 -> 8
                    5 -> 114
                    else -> 27
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
                position++
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }

    /**
     * The !! throws if join returns null for header and body.
     */
    val legacyMessage: String = Strings(header, body).join()!!
    /**
     * Unlike the message, this stays nullable.
     */
    val legacyActionLabel: String? = Strings(actionLabel, dismissLabel).join()
}
