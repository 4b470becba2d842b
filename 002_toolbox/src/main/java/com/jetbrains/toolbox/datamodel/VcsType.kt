package com.jetbrains.toolbox.datamodel

/** Version control system of a project. */
enum class VcsType {
    Git,
}
