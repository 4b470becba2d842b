package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.util.DirectoryInfo
import java.io.File

/** A directory left behind by an IDE that is no longer installed, with its size and the likely product. */
data class LeftoverIDEDirectoryInfo(
    val directory: File,
    val directoryInfo: DirectoryInfo?,
    val application: Application,
) {
    companion object {
        /** The product a leftover directory belongs to. */
        data class Application(
            val applicationType: String,
            val displayName: String,
            val fullName: String,
        ) {
            companion object {
                val COMPARATOR: Comparator<Application> =
                    compareBy<Application> { it.displayName }.thenBy { it.applicationType }.thenBy { it.fullName }

                fun toApplication(item: RemoteFeedItem): Application =
                    Application(item.applicationType, item.name, item.presentableFullName)
            }
        }
    }
}
