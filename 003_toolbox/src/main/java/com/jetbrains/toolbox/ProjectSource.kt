package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

/** Finds the local projects of one kind of tool and tells when they change. */
abstract class ProjectSource {
    /** The projects found last. */
    protected val projectsList = AtomicReference<List<Project>>(emptyList())

    private val emitOnProjectsDetected = Signal<ProjectsUpdateReason>()

    val projects: List<Project> get() = projectsList.get()

    /** Fired with the reason of the search after the found projects changed. */
    val projectsDetected: Slot<ProjectsUpdateReason> get() = emitOnProjectsDetected.slot

    protected suspend fun emitProjectsDetected(reason: ProjectsUpdateReason) = emitOnProjectsDetected(reason)

    /** Takes the tools the projects may belong to; searches again when they changed. */
    abstract fun setModel(model: ApplicationManagerModel)

    /** Searches again now. */
    abstract fun forcedSearch()
}
