package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.entry.ToolboxEntry

// The flow marker is held by ToolboxEntry; these are the names the interop code reads and sets it by.
fun flowMarker(): String? = ToolboxEntry.getFlowMarker()

fun setFlowMarker(value: String?) = ToolboxEntry.setFlowMarker(value)
