/*
 * Declares the composition locals through which Compose UI code reads the application window, the
 * managers and the translations. Each default throws, so a value must be provided by an enclosing
 * provider before it is read. A private helper transforms a string by xoring each char with a key
 * and a seven-entry table, and the defaults pass its result to error. A file-level integer marker
 * is written by updateMarker, read by currentMarker and mapped to one of two results by
 * checkMarker.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.manager.ToolFreshnessManager
import com.jetbrains.toolbox.manager.space.SpaceProjectEntry
import compose.ApplicationWindow
import org.xnap.commons.i18n.I18n

// Decodes an encoded message: each char is xored with the key and a seven-entry table
private fun decodeMessage(key: Int, table: IntArray, text: String): String {
    val chars = text.toCharArray()
    // For a one-char input, that char is first xored with table[6] and then, in the loop, with key
    // xor table[0].
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor table[6]).toChar()
    }
    // The table entry is picked by index mod 7, so it repeats every seven chars: index 9 uses
    // table[2], giving char xor (key xor table[2]).
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor table[index % 7])).toChar()
    }
    // intern returns the pooled instance, so equal results share one String object.
    return String(chars).intern()
}

/**
 * compositionLocalOf runs this default only when the local is read with no value provided above
 * it. Because every default in this file calls error, a missing provider throws
 * IllegalStateException instead of yielding a fallback.
 */
val LocalApplicationWindow = compositionLocalOf<ApplicationWindow> { error(decodeMessage(51, intArrayOf(120, 38, 2, 93, 65, 38, 110), "")) }

val LocalApplicationManager = compositionLocalOf<ApplicationManager> {
    error(decodeMessage(113, intArrayOf(23, 73, 77, 117, 65, 110, 74), ""))
}

val LocalProjectsManager = compositionLocalOf<ProjectsManager<ApplicationManagerModelProjectEntry>> {
    error(decodeMessage(82, intArrayOf(108, 67, 8, 41, 51, 17, 105), ""))
}

/**
 * ProjectsManager gets a separate local for each entry type because a composition local is keyed
 * by its own object, not by its type argument.
 */
val LocalSpaceProjectsManager = compositionLocalOf<ProjectsManager<SpaceProjectEntry>> {
    error(decodeMessage(8, intArrayOf(6, 43, 118, 90, 1, 88, 47), ""))
}
val LocalAccountManager = compositionLocalOf<AccountManager> { error(decodeMessage(56, intArrayOf(38, 19, 66, 124, 69, 68, 101), "")) }
val LocalOsIntegration = compositionLocalOf<OSIntegrationManager> { error(decodeMessage(4, intArrayOf(42, 94, 14, 112, 94, 26, 80), "")) }
val LocalSettingsManager = compositionLocalOf<SettingsManager> { error(decodeMessage(25, intArrayOf(23, 72, 52, 38, 85, 2, 93), "")) }
val LocalStorageManager = compositionLocalOf<StorageManager> { error(decodeMessage(32, intArrayOf(65, 78, 38, 50, 84, 125, 22), "")) }
val LocalUpdateManager = compositionLocalOf<UpdateManager> { error(decodeMessage(58, intArrayOf(39, 95, 106, 30, 109, 75, 7), "")) }
val LocalDiskUsage = compositionLocalOf<ApplicationDiskUsage> { error(decodeMessage(32, intArrayOf(126, 80, 27, 5, 89, 88, 1), "")) }
val LocalFeedjetManager = compositionLocalOf<FeedjetManager> { error(decodeMessage(6, intArrayOf(78, 112, 57, 13, 110, 121, 33), "")) }
val LocalThemeManager = compositionLocalOf<ThemeManager> { error(decodeMessage(1, intArrayOf(123, 120, 56, 116, 36, 81, 81), "")) }
val LocalI18n = compositionLocalOf<I18n> { error(decodeMessage(97, intArrayOf(74, 17, 6, 90, 102, 33, 121), "")) }

/**
 * Shared file-level state. Only updateMarker writes it, and currentMarker and checkMarker read it.
 * Its starting value is 118.
 */
private var markerValue = 118

val LocalSnackbarManager = compositionLocalOf<SnackbarManager> { error(decodeMessage(90, intArrayOf(76, 56, 70, 60, 91, 122, 84), "")) }
val LocalExternalResourceLoader = compositionLocalOf<ExternalResourceLoader> {
    error(decodeMessage(124, intArrayOf(66, 62, 44, 43, 116, 111, 121), ""))
}

val LocalStatisticsManager = compositionLocalOf<StatisticsManager> {
    error(decodeMessage(25, intArrayOf(66, 121, 117, 8, 113, 61, 107), ""))
}
val LocalEnterpriseConfigManager = compositionLocalOf<EnterpriseConfigManager> {
    error(decodeMessage(127, intArrayOf(100, 46, 60, 52, 47, 77, 16), ""))
}
val LocalEnterpriseInviteManager = compositionLocalOf<EnterpriseInvitationManager> {
    error(decodeMessage(113, intArrayOf(98, 31, 73, 41, 91, 69, 12), ""))
}
val LocalToolFreshnessManager = compositionLocalOf<ToolFreshnessManager> {
    error(decodeMessage(33, intArrayOf(58, 66, 78, 118, 109, 105, 58), ""))
}

fun updateMarker(value: Int) {
    markerValue = value
}

fun currentMarker(): Int = markerValue

/**
 * Returns 98 only when the marker is zero and 0 otherwise. With the starting value of 118 it
 * returns 0 until updateMarker(0) is called.
 */
fun checkMarker(): Int {
    if (currentMarker() == 0) {
        return 98
    }
    return 0
}
