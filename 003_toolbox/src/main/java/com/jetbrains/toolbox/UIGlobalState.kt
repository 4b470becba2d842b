package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlin.coroutines.CoroutineContext

/**
 * The state the services share with the window: a scope for the UI tasks, and the requests to show
 * the window ([windowRequests]) or a tray notification ([notificationRequests]) that the window and
 * the tray icon collect.
 */
class UIGlobalState : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

    private val _windowRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val windowRequests: SharedFlow<Unit> = _windowRequests.asSharedFlow()

    private val _notificationRequests = MutableSharedFlow<String>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val notificationRequests: SharedFlow<String> = _notificationRequests.asSharedFlow()

    fun showWindow() {
        _windowRequests.tryEmit(Unit)
    }

    fun showNotification(text: String) {
        _notificationRequests.tryEmit(text)
    }
}
