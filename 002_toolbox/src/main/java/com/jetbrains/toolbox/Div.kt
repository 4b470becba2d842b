package com.jetbrains.toolbox

import java.io.File

/** `dir / "name"`: the file [name] inside this directory. */
operator fun File.div(name: String): File = File(this, name)

/** Plain-call form of [File.div], as some callers write it. */
@JvmName("divOf")
fun div(dir: File, name: String): File = dir / name
