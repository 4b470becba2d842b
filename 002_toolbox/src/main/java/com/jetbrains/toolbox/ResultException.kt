package com.jetbrains.toolbox

class ResultException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
