/*
 * Exposes a list of comparable items as a StateFlow, alongside a suspending refresh.
 */
package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

interface ProjectsManager<T : Comparable<T>> {
    val state: StateFlow<List<T>>

    suspend fun refresh()
}
