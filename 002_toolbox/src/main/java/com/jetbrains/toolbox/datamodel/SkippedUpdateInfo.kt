package com.jetbrains.toolbox.datamodel

/** An update the user chose to skip. */
data class SkippedUpdateInfo(val version: String, val build: String)
