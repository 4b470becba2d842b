/*
 * Defines a base for per-application hooks that run around install, change, removal, uninstall,
 * refresh and patching of feed items. Every hook defaults to doing nothing. The process methods
 * hand back their input unchanged, so callers can always use the returned step or command even
 * when a subclass overrides nothing. The companion keeps one shared, nullable, reassignable array
 * of ApplicationManagerImpl, and each accessor function returns that same reference.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import java.io.File

abstract class ApplicationHandler {

    /**
     * Subclasses must supply this; it is the only abstract member.
     */
    abstract val name: String

    open suspend fun onApplicationInstalled(item: LocalFeedItem, progress : ActionProgress) {
        return
    }

    open suspend fun onApplicationChanged(item: LocalFeedItem, previous : LocalFeedItem) {
        return
    }

    open suspend fun onApplicationRemoved(item: LocalFeedItem) {
        return
    }

    open suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
        return
    }

    open suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        return
    }

    /**
     * Progress is optional here, unlike onApplicationInstalled, so refresh can be triggered
     * without a progress reporter.
     */
    open suspend fun onApplicationRefresh(item: LocalFeedItem, progress : ActionProgress? = null) {
        return
    }

    open fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        return
    }

    /**
     * Callers take the returned step as the one to use, so an override may substitute or rewrite
     * it; the default returns it untouched.
     */
    open fun processInstallStep(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep, tempDir: File, logsDir: File): AdditionalInstallStep {
        return step
    }

    /**
     * Same contract per command: the returned command replaces the given one, and by default it is
     * the same object.
     */
    open fun processInstallStepCommand(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep,  command: AdditionalInstallStep.Command, tempDir: File, logsDir: File): AdditionalInstallStep.Command {
        return command
    }


    /**
     * Companion of processInstallStepCommand for releasing whatever that step produced under
     * tempDir; a no-op by default.
     */
    open fun cleanupInstallStepCommand(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep,  command: AdditionalInstallStep.Command, tempDir: File, logsDir: File): Unit {
        return
    }


    open fun cleanupInstallStep(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep, tempDir: File, logsDir: File): Unit {
        return
    }

    companion object {
        /**
         * Null until some caller assigns it; every accessor below returns null until then.
         */
        var applicationManagers: Array<ApplicationManagerImpl>? = null

        // The names the callers read the field under.
        fun applicationManagers() = applicationManagers
        /**
         * The property already compiles to a JVM getter named getApplicationManagers, so this
         * function needs a different JVM name to avoid a signature clash.
         */
        @JvmName("applicationManagersGetter")
        fun getApplicationManagers() = applicationManagers
        fun getManagerImpls() = applicationManagers
        fun managers() = applicationManagers
        fun instances() = applicationManagers
        fun loadImpls() = applicationManagers
        fun flowGuard() = applicationManagers
        fun ideIntegrationEnabled() = applicationManagers
        fun allApplicationsAreNIY() = applicationManagers
    }
}
