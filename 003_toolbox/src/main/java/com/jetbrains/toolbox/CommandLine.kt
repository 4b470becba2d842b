package com.jetbrains.toolbox

/**
 * The options the application was started with. Options start with `--`; [INSTALL] and [WAIT_FOR_PID]
 * take a value (`--install=PATH` or `--install PATH`); every other argument (such as a protocol URL) is
 * kept in [arguments].
 */
class CommandLine(args: Array<String>) {
    val isDebug: Boolean
    val isMinimize: Boolean
    val isInstallMode: Boolean
    val isUninstallMode: Boolean
    val isUpdateFailed: Boolean
    val isIntegrateIntoSystem: Boolean
    /** Where install mode puts the application; empty for the default place. */
    val installTarget: String
    /** The process to wait for before installing, 0 for none. */
    val waitForPid: Long
    val arguments: List<String>

    init {
        val flags = mutableSetOf<String>()
        val values = mutableMapOf<String, String>()
        val rest = mutableListOf<String>()
        var index = 0
        while (index < args.size) {
            val arg = args[index++]
            if (!arg.startsWith("--")) {
                rest += arg
                continue
            }
            val name = arg.substringBefore('=')
            when {
                name !in VALUED -> flags += name
                arg.contains('=') -> values[name] = arg.substringAfter('=')
                index < args.size && !args[index].startsWith("--") -> values[name] = args[index++]
                else -> values[name] = ""
            }
        }
        isDebug = DEBUG in flags
        isMinimize = MINIMIZE in flags
        isInstallMode = INSTALL in values
        isUninstallMode = UNINSTALL in flags
        isUpdateFailed = UPDATE_FAILED in flags
        isIntegrateIntoSystem = INTEGRATE in flags
        installTarget = values[INSTALL] ?: ""
        waitForPid = values[WAIT_FOR_PID]?.toLongOrNull() ?: 0L
        arguments = rest
    }

    companion object {
        const val DEBUG = "--debug"
        const val MINIMIZE = "--minimize"
        const val INSTALL = "--install"
        const val UNINSTALL = "--uninstall"
        const val UPDATE_FAILED = "--update-failed"
        const val INTEGRATE = "--integrate"
        const val WAIT_FOR_PID = "--wait-for-pid"
        private val VALUED = setOf(INSTALL, WAIT_FOR_PID)
    }
}
