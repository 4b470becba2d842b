/*
 * Declares the counted events, one enum per group. Each constant reports the group its enum is
 * tied to and uses its own name as its id. groups collects every group in one list. For example,
 * Counters.UI.SelfSettings reports group "counters.ui" and id "SelfSettings".
 */
package com.jetbrains.toolbox.analytics

/** Counted events, by group. */
object Counters {
    /**
     * Each group object is created once, here. Every constant of an enum returns that same
     * instance through its group getter.
     */
    private val uiGroup = Group("counters.ui")
    private val performanceGroup = Group("counters.performance")
    private val toolActionGroup = Group("counters.tool_action")
    private val accountGroup = Group("counters.account")
    private val ideIntegrationGroup = Group("counters.ide_integration")
    private val extensionGroup = Group("counters.extension")

    /**
     * Lists all six groups, in declaration order. A new group must be added both here and to its
     * enum.
     */
    val groups: List<Group> = listOf(uiGroup, performanceGroup, toolActionGroup, accountGroup, ideIntegrationGroup, extensionGroup)

    enum class UI : Event {
        SelfSettings, ToolSettings, Tools, InstalledToolsPopup, AvailableTools, LeftoverIDEDirectories, JetBrainsAccount,
        WhatsNew, Projects;

        override val group: Group get() = uiGroup
        // The id is the constant's name, so renaming a constant changes the id that is reported.
        override val id: String get() = name
    }

    enum class Performance : Event {
        Heartbeat, CPU, Memory, Uptime, WindowActivated, WindowDeactivated;

        override val group: Group get() = performanceGroup
        override val id: String get() = name
    }

    enum class ToolAction : Event {
        SkipUpdate, Update, Reinstall, Downgrade, Install, Uninstall, Rollback;

        override val group: Group get() = toolActionGroup
        override val id: String get() = name
    }

    enum class Account : Event {
        Login;

        override val group: Group get() = accountGroup
        override val id: String get() = name
    }

    enum class IdeIntegration : Event {
        DeleteLeftoverDirectories;

        override val group: Group get() = ideIntegrationGroup
        override val id: String get() = name
    }

    /** Use of the application's links (URL scheme). */
    enum class Extension : Event {
        /**
         * Both constants report under "counters.extension", with ids "Navigate" and "Project".
         */
        Navigate, Project;

        override val group: Group get() = extensionGroup
        override val id: String get() = name
    }
}
