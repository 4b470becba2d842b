package com.jetbrains.toolbox

/** The tabs of the main screen. */
enum class Tab {
    Tools,
    Projects,
}
