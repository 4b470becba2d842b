package com.jetbrains.toolbox

/** Name and version of a Linux distribution (or the patterns that find them in a release file). */
data class LinuxDistro(val name: String, val version: String) {
    companion object {
        val unknown = LinuxDistro("", "")
    }
}
