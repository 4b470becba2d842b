package com.jetbrains.toolbox

import java.io.File

/** The path as shown to the user: under the home directory it starts with "~" (except on Windows). */
val String.presentablePath: String
  get() {
    val home = StandardPaths.home.path
    return when {
      OS.isWindows || home.isEmpty() -> this
      this == home -> "~"
      startsWith(home + File.separator) -> "~" + substring(home.length)
      else -> this
    }
  }
