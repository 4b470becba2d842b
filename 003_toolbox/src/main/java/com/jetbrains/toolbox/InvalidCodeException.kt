package com.jetbrains.toolbox

/** An authorization response whose code or state does not belong to the sign-in this client started. */
class InvalidCodeException(message: String) : Exception(message)
