package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Settings of one installed tool, one section per settings provider. */
@Serializable
data class ToolSettingsModel(
    var intellij: IntelliJModel? = null,
    var shellScripts: ShellScriptsModel? = null,
    var resharper: JsonObject? = null,
    var customName: String? = null,
)
