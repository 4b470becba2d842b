package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/** Finds the tools installed by hand on macOS: the application bundles of the system's and the user's Applications folders. */
class DetectedApplicationsScannerMac(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {
    override fun scan() {
        val locations = listOf(StandardPaths.applicationsLocationFile, StandardPaths.home / "Applications").distinct()
        for (location in locations) {
            val bundles = location.listFiles { file: File -> file.isDirectory && canBeIntelliJApplicationName(file.name) } ?: continue
            for (bundle in bundles) {
                Logger.debug("Scanning ${bundle.absolutePath}")
                scanApplicationByInstallDir(bundle.absolutePath)
            }
        }
    }
}
