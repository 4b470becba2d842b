package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

/** What a running Fleet writes in its runtime directory: the local port it listens on and the secret a request must carry. */
@Serializable
data class ProcData(val port: Int, val secret: String)
