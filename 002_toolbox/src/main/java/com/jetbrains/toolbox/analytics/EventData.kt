package com.jetbrains.toolbox.analytics

import com.jetbrains.toolbox.datamodel.toJsonNode
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Fields sent with a statistics event; `a + b` joins two sets of fields (b wins on equal keys). */
open class EventData(val data: Map<String, JsonElement>) {
    constructor(vararg fields: Pair<String, Any?>) : this(fields.associate { it.first to it.second.toJsonNode() })

    constructor(json: JsonObject) : this(json as Map<String, JsonElement>)

    operator fun plus(other: EventData): EventData = EventData(data + other.data)

    override fun equals(other: Any?): Boolean = other is EventData && other.data == data

    override fun hashCode(): Int = data.hashCode()

    override fun toString(): String = data.toString()

    companion object {
        val empty = EventData(emptyMap())

        fun Value(value: String) = EventData("value" to value)

        fun Tool(applicationType: String) = EventData("tool" to applicationType)

        fun Build(build: String) = EventData("build" to build)

        fun Link(link: String) = EventData("link" to link)

        fun ManuallyInstalled(manuallyInstalled: Boolean) = EventData("manually_installed" to manuallyInstalled)
    }
}

/** What the user did. */
sealed class EventAction(value: String) : EventData("action" to value) {
    object Open : EventAction("open")
    object Close : EventAction("close")
    object Action : EventAction("action")
    object Launch : EventAction("launch")
    object Delete : EventAction("delete")
    object Login : EventAction("login")
    object Logout : EventAction("logout")
}

/** How the user did it. */
sealed class EventGenerator(value: String) : EventData("generator" to value) {
    object Mouse : EventGenerator("mouse")
    object Keyboard : EventGenerator("keyboard")
    object Hotkey : EventGenerator("hotkey")
}

/** Where in the UI it happened. */
sealed class EventSource(value: String) : EventData("source" to value) {
    object ToolTab : EventSource("tool_tab")
}

/** Which kind of tool entry it concerned. */
sealed class EventType(value: String) : EventData("type" to value) {
    object Installed : EventType("installed")
}

/** Which account service an account event concerns. */
sealed class EventAccount(value: String) : EventData("account" to value) {
    object JBA : EventAccount("jba")
}

/** How the user signed in. */
sealed class EventMethod(value: String) : EventData("method" to value) {
    object Url : EventMethod("url")
    object Token : EventMethod("token")
}

/** The menu item the user chose. */
class SelectedItem(value: String) : EventData("selected_item" to value) {
    companion object {
        /** The event data of a chosen menu item; null for an item without a value. */
        fun mapValueToEventData(value: String): EventData? = value.takeIf { it.isNotEmpty() }?.let { SelectedItem(it) }
    }
}
