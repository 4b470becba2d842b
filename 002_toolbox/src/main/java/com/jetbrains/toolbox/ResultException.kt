package com.jetbrains.toolbox

class ResultException(message: String, cause: Throwable? = null) :
    Exception(message, cause)

/** Stops the current job with a [ResultException] carrying [message]. */
fun errorResult(message: String, cause: Throwable? = null): Nothing = throw ResultException(message, cause)

/** Receiver form of [errorResult]. */
@JvmName("errorResultOf")
fun String.errorResult(cause: Throwable? = null): Nothing = errorResult(this, cause)

/** Stops the current job with all collected [errors]: the first is the cause, the others are suppressed. */
fun errorResult(errors: List<Throwable>): Nothing {
    val exception = ResultException(errors.joinToString("\n") { it.message ?: it.toString() }, errors.firstOrNull())
    errors.drop(1).forEach { exception.addSuppressed(it) }
    throw exception
}
