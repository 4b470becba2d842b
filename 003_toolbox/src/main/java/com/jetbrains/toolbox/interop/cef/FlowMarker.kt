package com.jetbrains.toolbox.interop.cef

// NativeApi's own flow marker: null unless the flow code sets it, so every argument is handled.
private var flowMarkerValue: String? = null

fun flowMarker(): String? = flowMarkerValue

fun setFlowMarker(value: String?) {
    flowMarkerValue = value
}
