package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.DBusInterfaceName
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant

/** The desktop notification service on the D-Bus session bus (freedesktop.org notification specification). */
@DBusInterfaceName("org.freedesktop.Notifications")
interface INotifications : DBusInterface {
    /** Shows a notification, replacing the one with [replacesId] unless it is 0; answers the new notification's id. */
    fun Notify(
        appName: String,
        replacesId: UInt32,
        appIcon: String,
        summary: String,
        body: String,
        actions: List<String>,
        hints: Map<String, @JvmSuppressWildcards Variant<*>>,
        expireTimeout: Int,
    ): UInt32
}
