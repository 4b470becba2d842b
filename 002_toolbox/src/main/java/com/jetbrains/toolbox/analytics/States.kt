/*
 * Declares each reported state as an enum constant that implements Event, with one enum per
 * statistics group. All constants of one enum share a single private Group object through their
 * group getter, and each constant's id is its own name.
 */
package com.jetbrains.toolbox.analytics

/** Reported states, by group. */
object States {
    private val settingsGroup = Group("states.settings")
    private val userGroup = Group("states.user")
    private val osGroup = Group("states.os")
    private val uiGroup = Group("states.ui")
    private val commonGroup = Group("states.common")
    private val storageGroup = Group("states.storage")

    /**
     * Holds the six groups declared above, in declaration order. A group that is declared but not
     * listed here is not part of this list, even if its enum exists.
     */
    val groups: List<Group> = listOf(settingsGroup, userGroup, osGroup, uiGroup, commonGroup, storageGroup)

    enum class Settings : Event {
        Toolbox, Theme, Language, Proxy, Tools;

        override val group: Group get() = settingsGroup
        // Because the id is the constant's name, renaming a constant also changes the id that is
        // reported. For example, renaming Settings.Toolbox to App would make its id "App".
        override val id: String get() = name
    }

    enum class User : Event {
        Authenticated;

        override val group: Group get() = userGroup
        override val id: String get() = name
    }

    enum class OS : Event {
        Name, Version, Architecture;

        override val group: Group get() = osGroup
        override val id: String get() = name
    }

    enum class UI : Event {
        Tabs;

        override val group: Group get() = uiGroup
        override val id: String get() = name
    }

    enum class Common : Event {
        ProjectCount, InstalledTools, ToolsCount, FleetAvailable;

        override val group: Group get() = commonGroup
        override val id: String get() = name
    }

    enum class Storage : Event {
        LeftoverIDEDirectories;

        override val group: Group get() = storageGroup
        override val id: String get() = name
    }
}
