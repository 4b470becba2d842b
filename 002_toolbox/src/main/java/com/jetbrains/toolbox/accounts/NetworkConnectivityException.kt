package com.jetbrains.toolbox.accounts

/** A request failed because the network could not be reached. */
class NetworkConnectivityException(message: String, cause: Throwable? = null) : Exception(message, cause)
