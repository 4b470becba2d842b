package com.jetbrains.toolbox.datamodel

/** An install step or command that carries extra environment variables for the processes it starts. */
interface WithAdditionalEnvironmentVariables<T> {
    val intellijOptions: AdditionalInstallStep.IntelliJOptions?
    val additionalEnvironmentVariables: Map<String, String>

    /** A copy with one more environment variable. */
    operator fun plus(env: Pair<String, String>): T
}
