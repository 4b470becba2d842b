package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.DBusInterfaceName

/**
 * The wallet daemon's D-Bus interface, as [LinuxKWalletKeychainBackend] calls it.
 * D-Bus matches methods by interface name, so the library needs the daemon's name here.
 */
@DBusInterfaceName("org.kde.KWallet")
interface KWallet : DBusInterface {
  fun networkWallet(): String

  /** Opens [wallet] for [appid]; [wId] is the window id (0: none). Returns the handle. */
  fun open(wallet: String, wId: Long, appid: String): Int

  fun readPassword(handle: Int, folder: String, key: String, appid: String): String?

  fun writePassword(handle: Int, folder: String, key: String, value: String, appid: String): Int
}
