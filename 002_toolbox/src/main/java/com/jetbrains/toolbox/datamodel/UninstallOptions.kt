/*
 * Wraps a single UninstallFeedback value in a kotlinx-serializable data class.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class UninstallOptions(val feedback: UninstallFeedback)
