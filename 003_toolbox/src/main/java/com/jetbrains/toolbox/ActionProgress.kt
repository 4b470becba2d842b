package com.jetbrains.toolbox

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * The progress of one user-visible action (install, update, download, ...), created by [ProgressManager].
 * The UI reads [state] and [value]; closing the progress finishes the action.
 */
class ActionProgress internal constructor(
    private val id: String,
    title: String,
    type: ProgressType,
    cancelable: Boolean,
) : Closeable {

    enum class ProgressType { NORMAL, INDETERMINATE, INFERIOR, HIDDEN }

    private val myState = MutableStateFlow(ProgressState(title, type, 0L, cancelable))
    private val myValue = MutableStateFlow(0f)
    private val myCancelListeners = CopyOnWriteArrayList<() -> Unit>()

    @Volatile
    var currentStep: Long = 0L
        private set

    val state: StateFlow<ProgressState> = myState.asStateFlow()

    /** The done fraction, 0 while the total is unknown. */
    val value: StateFlow<Float> = myValue.asStateFlow()

    /** The id of this action in the statistics events. */
    fun idForFUS(): String = id

    /** Starts a new phase of the action: a new type, total and title, with the step count back at zero. */
    fun reset(type: ProgressType, downloadSize: Long, message: String, cancelable: Boolean = myState.value.isCancelable) {
        currentStep = 0L
        myState.update { it.copy(title = message, type = type, totalSteps = downloadSize, isCancelable = cancelable) }
        publishValue()
    }

    /** Shows a new title; a visible progress becomes (in)determinate as asked. */
    fun update(message: String, indeterminate: Boolean = true) {
        myState.update {
            val type = when (it.type) {
                ProgressType.NORMAL, ProgressType.INDETERMINATE ->
                    if (indeterminate) ProgressType.INDETERMINATE else ProgressType.NORMAL
                else -> it.type
            }
            it.copy(title = message, type = type)
        }
    }

    fun totalSteps(total: Long) {
        myState.update { it.copy(totalSteps = total) }
        publishValue()
    }

    fun advance(steps: Long) {
        currentStep += steps
        publishValue()
    }

    fun hide() {
        myState.update { it.copy(type = ProgressType.HIDDEN) }
    }

    fun error(message: String) {
        myState.update { it.copy(error = message) }
    }

    fun cancel() {
        if (myState.value.isFinished || myState.value.isCanceled) return
        myState.update { it.copy(isCanceled = true) }
        myCancelListeners.forEach { it() }
    }

    /** Runs [action] when the progress is cancelled (at once if it already is). */
    fun onCanceled(action: () -> Unit) {
        myCancelListeners += action
        if (myState.value.isCanceled) action()
    }

    suspend fun awaitFinish() {
        myState.first { it.isFinished }
    }

    override fun close() {
        myCancelListeners.clear()
        myState.update { it.copy(isFinished = true) }
    }

    private fun publishValue() {
        val total = myState.value.totalSteps
        myValue.value = if (total > 0) (currentStep.toFloat() / total).coerceIn(0f, 1f) else 0f
    }

    override fun toString(): String = "$id ${myState.value}"
}

/** [ActionProgress.idForFUS] in the plain form that some callers use. */
fun idForFUS(progress: ActionProgress): String = progress.idForFUS()
