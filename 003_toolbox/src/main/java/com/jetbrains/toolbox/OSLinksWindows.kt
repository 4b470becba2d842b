/*
 * Keeps Windows shortcuts to a feed item's launch command in step with install, change, uninstall
 * and refresh events. createShortcut records the helper path through the base class and writes a
 * shortcut at that path. It then rescans the desktop and a folder under roaming app data and
 * rewrites every shortcut whose target lies under the item's channel directory. Uninstall and
 * refresh read back the recorded path, so the earlier shortcut is removed even after a rename;
 * removal alone leaves shortcuts untouched. cleanupOsLinks deletes shortcuts in the applications
 * folder whose target no longer exists.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File

class OSLinksWindows(private val pathInfix: String, channelSettings: ChannelSettingsManagerBase) : OSLinks(channelSettings) {
    public override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        createShortcut(item)
    }

    public override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem) {
        createShortcut(item)
    }

    public override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        //remove desktop shortcut only on uninstall
    }

    public override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        // Items with no command got neither a shortcut nor a recorded path from createShortcut, so
        // there is nothing to remove.
        if (item.feedItem.`package`.command.isEmpty()) return
        removeApplicationShortcut(item, retrieveItemHelperPath(item))
    }

    public override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        // Consumes the recorded path. If the name now computes differently, for example after a
        // custom name was set, the old shortcut is removed before a new one is written.
        val oldPath = retrieveItemHelperPath(item)
        val newPath = getItemHelperPathImpl(item, getItemLinkName(item))
        if (newPath != oldPath) {
            removeApplicationShortcut(item, oldPath)
        }
        createShortcut(item)
    }

    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
        // A non-empty custom name, after restricted chars are replaced and the result truncated,
        // takes precedence. Otherwise the base name is used, with " " and the quality name
        // appended unless the channel id equals a table entry; base "App" with quality Q gives
        // "App Q".
        var target = getCustomName(item).replaceRestrictedCharsAndTruncate()
        if (target.isEmpty()) {
            target = baseName
            if (item.channelId != strings[13]) {
                target = target + " " + item.feedItem.quality.name
            }
        }
        // The infix is prepended with no separator added.
        return if (pathInfix.isEmpty()) target else pathInfix + "" + target
    }

    // Creates or updates the shortcut for the item's launcher; Windows only.
    private fun ensureApplicationShortcut(item: LocalFeedItem, shortcutPath: String) {
        if (!OS.isWindows()) return

        // A null target, from an empty command or a path that failed to resolve, means no shortcut
        // is written.
        val shortcut = resolveShortcutTargetPath(item)
        val customName = getCustomName(item)
        if (shortcut != null) {
            // The table suffix is appended only if missing. The shortcut's description is the
            // custom name, or else the full name with version.
            Win32Integration.ensureShortcut(
                    if (shortcutPath.endsWith(strings[5])) shortcutPath else shortcutPath + strings[5],
                    if (customName.isEmpty()) item.feedItem.presentableFullNameAndVersion else customName, shortcut)
        }
    }

    private fun removeApplicationShortcut(item: LocalFeedItem, shortcutPath: String) {
        // Appends the table suffix unless the path already ends with the checked entry, then
        // removes that file.
        Win32Integration.removeShortcut(if (shortcutPath.endsWith(strings[11])) shortcutPath else shortcutPath + strings[5])
    }

    /*
        store the helper path and ensure the shortcut,
        then enumerate shortcuts on the desktop and in the roaming app data folder
        and refresh every one whose target lies in the channel directory
     */
    private fun createShortcut(item: LocalFeedItem) {
        // Returns before storing anything, so items without a command leave no holder file.
        if (item.feedItem.`package`.command.isEmpty()) return

        ensureApplicationShortcut(item, storeItemHelperPath(item))

        val channelDir = item.channel.channelDirectory

        Logger.debug(strings[4] + channelDir)

        // Matching shortcuts are rewritten at their own paths, so existing copies get the current
        // target and description.
        for (root in listOf(StandardPaths.desktopLocation, StandardPaths.appRoamingDataLocationFile / strings[6])) {

            if (!root.exists()) continue

            // A null listing is treated as empty, and only files with the table's extension are
            // examined.
            for (shortcutFile in root.listFiles({ file -> file.isFile && file.extension == strings[14] }) ?: emptyArray()) {

                val target = Win32Integration.readShortcutTarget(shortcutFile) ?: continue

                // This is a plain string prefix test: the target is compared as returned, against
                // the canonical channel path.
                if (target.target.startsWith(channelDir.canonicalPath)) {
                    Logger.debug(strings[12] + shortcutFile.getAbsolutePath())
                    ensureApplicationShortcut(item, shortcutFile.getAbsolutePath())
                }

            }

        }

    }

    override fun cleanupOsLinks() {
        // Scans the pathInfix subfolder of the applications location when an infix is set, else
        // the location itself.
        val root = if (pathInfix.isNotEmpty()) StandardPaths.applicationsLocationFile / pathInfix else StandardPaths.applicationsLocationFile

        Logger.info(strings[7] + root)

        //find links those point to no place
        for (link in root.listFiles() ?: emptyArray()) {
            // Entries whose shortcut target cannot be read are skipped, not deleted.
            val resolved = Win32Integration.readShortcutTarget(link) ?: continue
            if (!File(resolved.target).exists()) {
                Logger.debug(strings[0] + link)
                link.delete()
            }
        }

    }

    public override val name: String get() {
        return strings[17]
    }

    companion object {
        /**
         * The base class's table is private, so every strings[...] in this class reads this
         * separate 19-slot table.
         */
        private val strings: Array<String> = unpackStrings()

        //resolves shortcut target path under the installation dir
        fun resolveShortcutTargetPath(item: LocalFeedItem): String? {
            val appPackage = item.feedItem.`package`

            // Returns null instead of throwing, and callers then skip the shortcut.
            if (appPackage.command.isEmpty()) return null

            val file: File
            try {
                // Any failure resolving the command under the install directory is logged and
                // turned into null.
                file = getPathUnderRootDirectory(File(item.installDir), appPackage.command)
            } catch (ex: Throwable) {
                Logger.error(ex)
                return null
            }
            return file.absolutePath

        }

        private fun unpackStrings(): Array<String> {
            val table = arrayOfNulls<String>(19)
            // The second call continues from the index the first returns.
            val next = unpack(table, 0, "", 27, 46)
            unpack(table, next, "", 7, 43)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Splits a packed blob into length-prefixed chunks and decrypts each chunk into the table.
        private fun unpack(table: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
            var index = start
            var position = 0
            var length = firstLength
            while (true) {
                table[index++] = decrypt(key, charsOf(blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) return index
                length = blob[position].code
                position++
            }
        }

        private fun charsOf(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // One-char chunks get an extra xor with 0x45 first.
                chars[0] = (chars[0].code xor 0x45).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Same scheme as in OSLinks, with its own masks and keys.
                val mask = when (i % 7) {
                    0 -> 51
                    1 -> 97
                    2 -> 59
                    3 -> 93
                    4 -> 81
                    5 -> 18
                    else -> 69
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
