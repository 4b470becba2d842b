/*
 * Installs one remote feed item into a target directory and records it with a marker file. start
 * runs doFetchAndInstall, then writes the marker only if the outcome is not FAILED.
 * doFetchAndInstall skips work when the marker shows the same item, clears the directory, and
 * tries the patch sequence if one is given. When patching does not succeed it clears the directory
 * again and falls back to fullInstall. Both paths fetch files through downloadItem, which stores
 * each download under uniqueDownloadFilename and verifies its signature. The shared progress
 * reporter is reset at each phase, and log and result messages are taken by index from the
 * companion string table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.DownloadableItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getAuthHeaderIfRequired
import com.jetbrains.toolbox.i18n.i18n
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * Single-entry table whose entry is used only as the regex pattern in filenameFromUrl.
 */
private val strings = arrayOf(
    "l@ic_PJ_6("
)

/**
 * Takes the text after the last '/', drops everything from the last '?' on, then deletes every
 * match of the pattern. For example, "a/b/app.zip?v=2" becomes "app.zip" before the regex step.
 */
fun filenameFromUrl(url: String): String
    = url.substringAfterLast('/').let {
        // Splitting at the last '?' keeps earlier ones: "x?a?b" yields "x?a".
        if (it.contains('?')) it.substringBeforeLast('?') else it
    }.replace(Regex(strings[0]), "")

/**
 * Installs a downloadable item to the filesystem, including unpacking etc and writes to the [targetMarkerFile] so that we can check
 * if a given directory contains a request install item or not.
 *
 * @param progress a progress reporter which drives i18n-able notification about the installation progress (and status)
 * @param item will be downloaded and then its contents expanded into [targetDirectory]
 * @param targetDirectory destination directory for the unpacked item
 * @param targetMarkerFile a path to where the `item` field of this class should be serialized so that we can load it if needed later
 *                         it will be written directly (so it is assumed to be an actual file path)
 */
class ApplicationInstallerAction(
    private val item: RemoteFeedItem,
    private val patch: InstallPatchSequence?,
    private val targetDirectory: File,
    private val targetMarkerFile: File,
    private val progress: ActionProgress,
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager,
    private val activationHandlers: List<ApplicationHandler> = emptyList(),
) {

    /**
     * Orchestrates downloading and unpacking a given object from the remote feed, then writes the marker file.
     */
    suspend fun start(): InstallResult {
        val result = doFetchAndInstall()

        // Only FAILED stops here; ALREADY_HERE still falls through, so the marker is rewritten
        // with the current item.
        if (result.details == InstallOutcome.FAILED) {
            return result
        }

        try {
            // The marker is written with SelfSettings.diskWriter but read back with jsonx in
            // doFetchAndInstall, so jsonx must accept what diskWriter produces.
            targetMarkerFile.writeText(SelfSettings.diskWriter.encodeToString(
                RemoteFeedItem.serializer(),
                item
            ))
        } catch (e: Throwable) {
            // The files are already in place, so the install outcome and patch outcome are kept
            // and only a message about the marker is added.
            return InstallResult(result.details, strings[12] + targetMarkerFile + strings[6] + e.message, result.patchDetails, false)
        }

        Logger.info(strings[23] + item.applicationType + " " + item.build + strings[51] + targetDirectory)

        return result
    }

    /**
     * We've decided where to install stuff, let's download the item from its URL and unpack it.
     * Patches are tried first when available, otherwise (or when patching fails) the full item is installed.
     *
     * Returns early when the marker file shows that the same item is already installed.
     */
    suspend fun doFetchAndInstall(): InstallResult {

        if (targetMarkerFile.exists()) {

            // An unreadable or undecodable marker is treated like no marker, so installation
            // proceeds.
            val previousInstallItem: RemoteFeedItem? = try {
                jsonx.decodeFromString(
                    RemoteFeedItem.serializer(),
                    targetMarkerFile.readText()
                )
            } catch (e: Throwable) {
                Logger.warn(e, strings[39] + targetMarkerFile)
                null
            }

            // With the same ID, a matching signature means nothing to do. A different signature
            // with no patches is also reported as ALREADY_HERE. Only a different signature plus a
            // non-empty patch list falls through to reinstall.
            if (previousInstallItem != null && previousInstallItem.isEqualByID(item)) {
                if (ApplicationPackageVerifier.isSameBySignature(previousInstallItem, item)) {
                    Logger.info(strings[34])
                    return InstallResult(InstallOutcome.ALREADY_HERE)
                } else if (patch == null || patch.getPatches().isEmpty()) {
                    Logger.warn(strings[22])
                    return InstallResult(InstallOutcome.ALREADY_HERE)
                }

                //same item but a different signature, so it gets installed again
                Logger.error(strings[49] + targetDirectory)
            }
        }

        try {
            // This deletes the whole target directory before anything is downloaded, so a failed
            // install leaves it empty.
            prepareTargetDirectory()
        } catch (e: Throwable) {
            Logger.warn(strings[2] + e.message)
            return InstallResult(InstallOutcome.FAILED, strings[27] + e.message)
        }

        // An exception from patchInstall ends the install as FAILED with FAILED_DOWNLOAD; only
        // non-success outcomes it returns lead to the full-install fallback.
        val patchResult: PatchOutcome = if (null != patch) {
            try {
                patchInstall(patch)
            } catch (e: Throwable) {
                Logger.error(strings[3] + e.message + " " + patch)
                return InstallResult(InstallOutcome.FAILED, e.message ?: strings[5], PatchOutcome.FAILED_DOWNLOAD)
            }
        } else {
            PatchOutcome.NO_PATCHES
        }


        if (patchResult == PatchOutcome.SUCCEEDED) {
            return InstallResult(InstallOutcome.SUCCEEDED,
                    "",
                    patchResult
            )
        } else if (patch != null) {
            val reason = if (patchResult == PatchOutcome.FAILED_DOWNLOAD) strings[14] else strings[1]
            Logger.error(strings[55] + reason + strings[26])

            try {
                // The patcher may have left the directory partly modified, so it is cleared again
                // before the full install.
                prepareTargetDirectory()
            } catch (e: Throwable) {
                Logger.warn(strings[27] + e.message)
                return InstallResult(InstallOutcome.FAILED, strings[27] + e.message)
            }
        }

        try {
            // Failures surface as exceptions. patchResult is reported even on this path, so
            // callers see NO_PATCHES or why patching was abandoned.
            fullInstall()
        } catch (e: Throwable) {
            return InstallResult(InstallOutcome.FAILED,
                    e.message ?: strings[13],
                    patchResult
            )
        }
        return InstallResult(InstallOutcome.SUCCEEDED, "", patchResult)
    }

    //downloads the complete item and extracts it into the target directory
    suspend fun fullInstall() {
        // The bar's total is the item's full download size.
        progress.reset(
            ActionProgress.ProgressType.NORMAL,
            item.downloadSize,
            i18n.tr(strings[48])
        )

        val session = downloadManager.createSession()
        val unpackTarget: File = try {
            downloadItem(session, item, progress)
        } catch (e: Throwable) {
            Logger.warn(e, strings[35] + e.message)
            return errorResult(strings[32] + e.message, e)
        }

        //read but not used
        item.presentableFullName
        item.version
        // Extraction has no measurable size, so the bar switches to indeterminate with a size of
        // 1L; the message depends on applicationType.
        progress.reset(
            ActionProgress.ProgressType.INDETERMINATE,
            downloadSize = 1L,
            i18n.tr(if (item.applicationType == strings[18]) strings[10] else strings[30]),
            false
        )
        try {
            // Unpacks the downloaded file into targetDirectory.
            ApplicationPackageExtractor(
                item,
                unpackTarget,
                targetDirectory
            ).extract()
        } catch (e: Throwable) {
            Logger.warn(e, strings[20] + e.message)
            return errorResult(strings[29] + e.message, e)
        }

        Logger.info(strings[33] + item.applicationType + " " +
                item.build + strings[0] + targetDirectory)
    }

    /**
     * Builds a unique download file name from the first checksum's prefix and the URL's file name
     * to avoid name clashes in the download directory.
     */
    private fun uniqueDownloadFilename(item: DownloadableItem): File {
        val urlFileName = filenameFromUrl(
            item.downloadUrl
        )

        val firstChecksum = item.checksums.firstOrNull()
        // 0..8 is inclusive, so the prefix is nine characters: checksum "abcdef0123…" with
        // "app.zip" gives "abcdef012app.zip". A checksum shorter than nine characters makes
        // substring throw. With no checksum the prefix is null and the template writes "null".
        val checksumPrefix = firstChecksum?.value?.substring(0..8)
        return downloadManager.downloadDirectory / "$checksumPrefix$urlFileName"
    }

    // One session serves every patch. The bar's total is the sum of patch sizes, for example 10 +
    // 20 + 30 gives 60. Patches download in getPatches order; any download failure returns
    // FAILED_DOWNLOAD instead of throwing.
    private suspend fun patchInstall(patches: InstallPatchSequence): PatchOutcome {
        val downloadSession = downloadManager.createSession()

        var progressEstimate = 0L

        val possibleDiffs = patches.getPatches()

        possibleDiffs.forEach {
            progressEstimate += it.size
        }
        progress.reset(
            ActionProgress.ProgressType.NORMAL,
            progressEstimate,
            i18n.tr(strings[44])
        )

        val downloadedPatches = arrayListOf<Pair<RemotePatchItem, File>>()

        for (patchItem in possibleDiffs) {
            if (progress.state.value.isCanceled) {
                errorResult(strings[40])
            }

            Logger.debug(strings[37] + patchItem)

            try {
                val fileResult = downloadItem(downloadSession, patchItem, progress)
                // Pairs keep feed order, and the patcher receives them in that order.
                downloadedPatches.add(Pair(patchItem, fileResult))
            } catch (e: Throwable) {
                Logger.warn(e, strings[50] + patchItem + strings[54] + e.message)
                return PatchOutcome.FAILED_DOWNLOAD
            }
        }

        Logger.info(strings[43])
        progress.reset(
            ActionProgress.ProgressType.INDETERMINATE,
            downloadSize = 1L,
            i18n.tr(strings[7]),
            false
        )


        try {
            // Applies the downloaded patches over the base item into targetDirectory; the
            // activation handlers are passed through as patch handlers.
            ApplicationPackagePatcher(
                base = patches.baseItem,
                patches = downloadedPatches,
                patchTarget = targetDirectory,
                patchHandlers = activationHandlers
            ).execute()
        } catch (e: Throwable) {
            Logger.error(e, strings[46] + e.message)
            return PatchOutcome.FAILED
        }

        return PatchOutcome.SUCCEEDED
    }

    // Empties targetDirectory by deleting it and recreating it.
    private fun prepareTargetDirectory() {
        val dir = targetDirectory

        try {
            dir.removeDirectoryRecursive()
        } catch (e: Throwable) {
            Logger.info(e, strings[45] + dir + " " + e.message)
            errorResult(strings[8] + dir, e)
        }

        // mkdirs also returns false when the directory already exists, so existence is checked
        // instead of its return value.
        dir.mkdirs()
        if (!dir.exists()) {
            Logger.info(strings[53] + dir)
            errorResult(strings[36] + dir)
        }
    }

    /**
     * Returns the downloaded file.
     *
     * Throws if there is a download or signature problem, or if the download was canceled.
     */
    private suspend fun downloadItem(
            session: DownloadSession,
            downloadableItem: DownloadableItem,
            myProgress: ActionProgress
    ): File {
        // Builds an auth header from the item, session and account manager, downloads to the
        // unique file name and checks the result kind. The file is returned only after signature
        // verification.
        val site = downloadableItem.downloadUrl


        Logger.info(strings[19] + downloadableItem)

        val authHeader = downloadableItem.getAuthHeaderIfRequired(session, accountManager)

        val unclearReason = uniqueDownloadFilename(
            downloadableItem
        )


        val downloadResult = session.getFile(
            site,
            unclearReason,
            downloadableItem.downloadSize,
            myProgress,
            authorization = authHeader
        )


        if (downloadResult !is DownloadResult.Downloaded) {
            if (myProgress.state.value.isCanceled) {
                errorResult(strings[47])
            }
            // A Failed result supplies its own error; any other non-downloaded kind gets a fixed
            // message.
            val e = if (downloadResult is DownloadResult.Failed) downloadResult.error else strings[16]
            errorResult(e)
        }


        try {
            // The cast sits inside the try, so an item that is not a RemoteSignatureItem takes the
            // same path as a bad signature.
            ApplicationPackageVerifier.verify(
                downloadableItem as RemoteSignatureItem,
                unclearReason
            )
        } catch (e: Throwable) {
            // Deletes the rejected file so it is not left in the download directory.
            unclearReason.delete()
            errorResult(strings[4] + (e.message), e)
        }

        return unclearReason
    }

    companion object {
        /**
         * Built once when the class initialises. Inside the class this shadows the top-level
         * strings, so indexes above 0 refer to this table.
         */
        private val strings: Array<String> = buildStrings()

        // decodes the string table from its packed chunks
        private fun buildStrings(): Array<String> {
            val result = arrayOfNulls<String>(56)
            var index = 0
            var source = ""
            var length = source.length
            var chunkLength = 15
            var position = -1
            outer@ while (true) {
                var key = 57
                position++
                var chunk = source.substring(position, position + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decodeString(key, toXorChars(chunk))
                    result[index++] = decoded
                    position += chunkLength
                    if (stage == 0) {
                        if (position < length) {
                            chunkLength = source[position].code
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            return result as Array<String>
                        }
                    } else {
                        if (position < length) {
                            chunkLength = source[position].code
                            continue@outer
                        }
                        source = ""
                        length = source.length
                        chunkLength = 9
                        position = -1
                    }
                    key = 34
                    position++
                    chunk = source.substring(position, position + chunkLength)
                    stage = 0
                }
            }
        }

        /**
         * A one-character chunk gets an extra XOR before decodeString; longer chunks pass through
         * unchanged.
         */
        private fun toXorChars(source: String): CharArray {
            val chars = source.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask that repeats every seven
         * positions. Interning makes equal results share one instance.
         */
        private fun decodeString(key: Int, encrypted: CharArray): String {
            for (i in encrypted.indices) {
                val mask = when (i % 7) {
                    0 -> 44
                    1 -> 73
                    2 -> 113
                    3 -> 116
                    4 -> 21
                    5 -> 119
                    else -> 34
                }
                encrypted[i] = (encrypted[i].code xor (key xor mask)).toChar()
            }
            return String(encrypted).intern()
        }
    }
}
