package com.jetbrains.toolbox.datamodel

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class ShellScriptsSettings(
    var enabled: Boolean = false,
    var location: String? = null
) {
    /** Why scripts in [location] may not work: an error when it can't be written to, a warning when it isn't on PATH. */
    val restrictionsInfo: RestrictionsInfo?
        get() {
            val folder = location?.takeIf { it.isNotEmpty() } ?: return null
            val dir = File(folder)
            if (!dir.isDirectory || !dir.canWrite()) return RestrictionsInfo(true, "The folder does not exist or can't be written to: $folder")
            val path = System.getenv("PATH").orEmpty().split(File.pathSeparator)
            if (path.none { it.isNotEmpty() && File(it).absoluteFile == dir.absoluteFile }) {
                return RestrictionsInfo(false, "The folder is not on PATH, so the scripts can't be called by name: $folder")
            }
            return null
        }

    data class RestrictionsInfo(val error: Boolean, val message: String)
}
