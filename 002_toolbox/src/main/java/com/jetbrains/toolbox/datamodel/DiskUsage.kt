package com.jetbrains.toolbox.datamodel

/** Disk space the tools use: installed images, the download cache and leftover IDE directories. */
data class DiskUsage(
    val totalImagesSize: Long = 0,
    val downloadDirSize: Long = 0,
    val downloadCache: String = "",
    val leftoverIDEDirectoryInfo: List<LeftoverIDEDirectoryInfo> = emptyList(),
) {
    /** Size of the download cache, in bytes. */
    val downloadCacheBytes: Long get() = downloadDirSize
}
