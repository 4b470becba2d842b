/*
 * Chooses a scanner by operating system, constructed from the given local channel provider, and
 * returns what its start call yields for the remote feed; any other system gets an empty list.
 */
package com.jetbrains.toolbox

class DetectedApplicationsFeed(private val remoteApplications: RemoteApplicationsAccess) {

    fun detectedItems(locals: LocalChannelProvider): List<LocalFeedItem> {
        // The remote feed is read once, before the OS checks, and passed to whichever scanner
        // runs.
        val remoteFeed = remoteApplications.remoteFeed
        return when {
            OS.isWindows() -> {
                val win = DetectedApplicationsScannerWindows(locals)
                win.start(remoteFeed)
            }

            OS.isMac() -> {
                val mac = DetectedApplicationsScannerMac(locals)
                mac.start(remoteFeed)
            }

            OS.isLinux() -> {
                val linux = DetectedApplicationsScannerLinux(locals)
                linux.start(remoteFeed)
            }

            else -> emptyList()
        }
    }
}
