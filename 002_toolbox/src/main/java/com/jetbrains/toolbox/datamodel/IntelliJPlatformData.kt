package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.expandEnvironmentVariables
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

const val idea_config_path_property = ""
const val idea_system_path_property = ""
const val idea_plugins_path_property = ""
const val idea_log_path_property = ""

@Serializable
data class IntelliJPlatformData(
    /**
     * This IDE product code
     */
    @SerialName("product_code") val productCode: String = "",

    /**
     * Name of the VM options file
     */
    val vmoptions: String = "",

    /**
     * Content of the VM options file.
     */
    @SerialName("vmoptions_content") val vmoptionsContent: String = "",

    /**
     * File path for user-defined vmoptions
     */
    @SerialName("user_vmoptions_path") val userVmOptions: String = "",

    /**
     * Incompatible VM options that must not be set.
     */
    @SerialName("incompatible_vmoptions") val incompatibleVmoptions: List<String> = emptyList(),

    /**
     * WM class for this IDE on Linux.
     */
    @SerialName("startup_wm_class") val startupWmClass: String = "",

    /**
     * Name of the startup shell script
     */
    @SerialName("shell_script_name") val shellScriptName: String? = null,

    /**
     * List of launch configurations
     */
    val config: List<IntelliJConfiguration> = emptyList(),

    /**
     * Description of the config, system, log, and plugin directory specification inside this platform.
     */
    @SerialName("default_config_directories") val defaultConfigDirectories: DefaultConfigDirectories = DefaultConfigDirectories(),

    /**
     * List of patterns used for the directory locations above.
     */
    @SerialName("directory_patterns") val directoryPatterns: List<String> = emptyList(),

    /**
     * Path to the Java runtime
     */
    @SerialName("java_path") val javaPath: String = "",

    @SerialName("toolbox_authenticated_plugins_url") val toolboxAuthenticatedPluginsUrl: IntelliJAuthenticatedPluginsRepoInfo? = null,
) {

    /**
     * Content of the VM options file.
     */
    val vmOptionsContent: String get() = vmoptionsContent

    /**
     * Path to the user-defined VM options
     */
    val userVmOptionsFile: String get() = userVmOptions

    /**
     * Incompatible VM options that must not be set.
     */
    val incompatibleOptions: List<String> get() = incompatibleVmoptions

    /**
     * Startup WM class that identifies this IDE.
     */
    val startupWMClass: String get() = startupWmClass

    /**
     * List of launch configurations
     */
    val configurations: List<IntelliJConfiguration> get() = config

    /**
     * Default system directory
     */
    val defaultSystemDirectory: File get() = File(defaultConfigDirectories.system.expandEnvironmentVariables())

    /**
     * Default config directory
     */
    val defaultConfigDirectory: File get() = File(defaultConfigDirectories.config.expandEnvironmentVariables())

    /**
     * Default plugins directory
     */
    val defaultPluginsDirectory: File get() = File(defaultConfigDirectories.plugins.expandEnvironmentVariables())

    /**
     * Default logs directory
     */
    val defaultLogsDirectory: File get() = File(defaultConfigDirectories.logs.expandEnvironmentVariables())

    /**
     * Helper function to get individual default directories
     */
    fun getDefaultDirectory(name: String): File {
        return when (name) {
            "system" -> defaultSystemDirectory
            "config" -> defaultConfigDirectory
            "plugins" -> defaultPluginsDirectory
            "logs" -> defaultLogsDirectory
            else -> File("")
        }
    }
}
