package com.jetbrains.toolbox.analytics

/** A statistics event (a counter or a state) of a [group]. */
interface Event {
    val group: Group
    val id: String
}
