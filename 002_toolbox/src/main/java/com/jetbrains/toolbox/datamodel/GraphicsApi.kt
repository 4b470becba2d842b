package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Rendering back end for the window; [skikoName] is the value the Skiko render API property takes. */
@Serializable
enum class GraphicsApi(val skikoName: String) {
    Default(""),
    OpenGL("OPENGL"),
    Direct3D("DIRECT3D"),
    Metal("METAL"),
    Software("SOFTWARE"),
}
