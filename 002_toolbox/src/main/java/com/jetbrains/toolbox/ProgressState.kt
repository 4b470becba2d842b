/*
 * Holds one job's progress as immutable values; by default it is normal, cancelable, not canceled,
 * without error and unfinished.
 */
package com.jetbrains.toolbox

data class ProgressState(
    val title: String,
    val type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
    val totalSteps: Long,
    val isCancelable: Boolean = true,
    val isCanceled: Boolean = false,
    val error: String? = null,
    val isFinished: Boolean = false
)
