package com.jetbrains.toolbox

import java.io.File

/**
 * Data class holding a file path plus two version numbers, a short name, a hive string and a wave
 * number.
 */
internal data class InstalledDotNetTool(val path : File, val vsVersion : Int, val vsVersionMinor: Int,  val shortName : String, val hive : String, val wave : Int)
