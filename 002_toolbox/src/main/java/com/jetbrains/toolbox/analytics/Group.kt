package com.jetbrains.toolbox.analytics

/** A statistics group: the events of one area, which the whitelist allows or not as a whole. */
class Group(val id: String) {
    override fun toString(): String = id
}
