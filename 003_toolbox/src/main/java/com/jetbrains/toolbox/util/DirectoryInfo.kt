/*
 * Describes a directory's size, file count and free space, with helpers that turn null into zeros
 * and merge several results.
 */
package com.jetbrains.toolbox.util

import java.time.Instant
import java.util.stream.Stream

class DirectoryInfo(val size: Long, val filesCount: Int, val freeSpace: Long, val lastModified: Instant = Instant.EPOCH) {
    companion object {
        fun notNull(info: DirectoryInfo?) = info ?: DirectoryInfo(0, 0, 0)

        /**
         * Skips nulls; sizes and counts add up, free space takes the minimum (0 if none remain),
         * and lastModified falls back to EPOCH.
         */
        fun sum(vararg info: DirectoryInfo?) =
            DirectoryInfo(
                Stream.of(*info).filter { it != null }.mapToLong { it!!.size }.sum(),
                Stream.of(*info).filter { it != null }.mapToInt { it!!.filesCount }.sum(),
                Stream.of(*info).filter { it != null }.mapToLong { it!!.freeSpace }.min().orElse(0)
            )
    }
}
