package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** The disk space the tools take: installed builds, the download cache and directories left by removed IDEs. */
interface ApplicationDiskUsage : CoroutineScope {
    val diskUsage: StateFlow<DiskUsage>

    fun clearDownloadCache()

    /** Deletes [oldConfigDirs]; returns those that could not be deleted. */
    suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo>

    /** Computes the usage again from the last model. */
    fun refresh()
}
