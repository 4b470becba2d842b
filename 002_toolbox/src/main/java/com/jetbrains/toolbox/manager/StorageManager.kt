/*
 * Shares one mutable Storage state flow that any holder can read, observe or replace.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.Storage

import kotlinx.coroutines.flow.MutableStateFlow

interface StorageManager {
    val storage: MutableStateFlow<Storage>
}
