/*
 * Serializable message holding a build, a version and a heartbeat interval in milliseconds.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJApiUpdateNotification(val build: String, val version: String, val heartbeatMillis: Long = DEFAULT_HEARTBEAT_INTERVAL) {
    companion object {
        private val DEFAULT_HEARTBEAT_INTERVAL: Long = 10000
    }
}
