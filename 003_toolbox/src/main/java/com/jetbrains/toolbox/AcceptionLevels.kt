package com.jetbrains.toolbox

/** How a filter takes a feed item. */
enum class AcceptionLevels { ACCEPTED, SKIPPED, DECLINED }
