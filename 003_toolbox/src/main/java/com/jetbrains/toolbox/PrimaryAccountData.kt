package com.jetbrains.toolbox

import java.util.prefs.Preferences
import org.tinylog.kotlin.Logger

/**
 * The primary account's data that the tools read: entries in the user's preferences
 * (written by intellij.IntellijPreferenceManager, cleared when the primary account logs out).
 */
object PrimaryAccountData {
  private const val NODE = "toolbox/account"

  /** One entry of the user's preferences. */
  class Entry(val node: String, val key: String) {
    fun write(value: String) = preferences(node).run {
      put(key, value)
      flush()
    }

    override fun toString() = "$node/$key"
  }

  /** The id of the primary account's user. */
  fun accountEntry() = Entry(NODE, "user_id")

  /** The primary account's identity token. */
  fun tokenEntry() = Entry(NODE, "id_token")

  fun clear(entry: Entry) {
    try {
      preferences(entry.node).run {
        remove(entry.key)
        flush()
      }
    } catch (e: Exception) {
      Logger.warn(e) { "Unable to clear $entry: ${e.message}" }
    }
  }

  private fun preferences(node: String): Preferences = Preferences.userRoot().node(node)
}
