/*
 * Describes one extra install step that can be read from serialized data, with its commands,
 * optional IntelliJ settings and environment variables. Values are never changed in place: each
 * plus call builds a new instance. The step's own variables are merged into every command only
 * when getCommands is called, so the stored commands keep only their own variables.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdditionalInstallStep(
  val id: String,

  val enabled: Boolean = true,

  val progress: Progress = Progress(),

  val required: Boolean = true,

  private val commands: List<Command> = listOf(),

  @SerialName("intellij")
  override val intellijOptions: IntelliJOptions? = null,

  override val additionalEnvironmentVariables: Map<String, String> = mapOf()
) : WithAdditionalEnvironmentVariables<AdditionalInstallStep> {

  /**
   * Returns a new step with every field carried over. On a duplicate key the new pair replaces the
   * old value, because Map plus keeps the right-hand entry.
   */
  override fun plus(env: Pair<String, String>): AdditionalInstallStep =
    AdditionalInstallStep(
      id = id,
      enabled = enabled,
      progress = progress,
      required = required,
      commands = commands,
      intellijOptions = intellijOptions,
      additionalEnvironmentVariables = additionalEnvironmentVariables + env)

  /**
   * Returns the commands with this step's additional environment variables merged into each of them.
   */
  fun getCommands(): List<Command> = commands.map { command -> command + additionalEnvironmentVariables }

  @Serializable
  data class Command(
    val executable: String = "",
    val arguments: List<String> = listOf(),

    @SerialName("intellij")
    override val intellijOptions: IntelliJOptions? = null,

    override val additionalEnvironmentVariables: Map<String, String> = mapOf()
  ) : WithAdditionalEnvironmentVariables<Command> {

    /**
     * Each argument has every mapping applied in the map's iteration order with plain text
     * replacement, so a value that contains a later token is replaced again. For example,
     * "--dir=$HOME" with {"$HOME" to "/u"} becomes "--dir=/u". With empty mappings the arguments
     * come back unchanged.
     */
    fun getArguments(mappings: Map<String, String>): List<String> = arguments.map { line: String ->
      return@map mappings.entries.fold(line) { insertableLine, (token, value) -> insertableLine.replace(token, value) }
    }

    override fun plus(env: Pair<String, String>): Command = Command(
      executable = executable,
      arguments = arguments,
      intellijOptions = intellijOptions,
      additionalEnvironmentVariables = additionalEnvironmentVariables + env)

    /**
     * getCommands uses this overload. Where the given map shares keys with the command, the given
     * map's values win.
     */
    operator fun plus(env: Map<String, String>): Command = Command(
      executable = executable,
      arguments = arguments,
      intellijOptions = intellijOptions,
      additionalEnvironmentVariables = additionalEnvironmentVariables + env)
  }

  /**
   * The directory lists stay private and are exposed only as plain name strings through the
   * getters below. Any key that is missing falls back to an empty list or an empty string.
   */
  @Serializable
  data class IntelliJOptions(
    @SerialName("temporary_copy_directories")
    private val directoriesToCopy: List<DirectoryPath> = listOf(),

    @SerialName("temporary_new_directories")
    private val directoriesToCreate: List<DirectoryPath> = listOf(),

    @SerialName("additional_vmoptions_content")
    val additionalVmoptionsContent: String = "",

    @SerialName("vmoptions_environment_variable")
    val vmoptionsEnvironmentVariable: String = ""
  ) {
    /**
     * Shorthand to get a list of directories to copy.
     */
    val dirsToCopy: List<String>
      get() = directoriesToCopy.map { it.name }

    /**
     * Shorthand to get a list of directories to create.
     */
    val dirsToCreate: List<String>
      get() = directoriesToCreate.map { it.name }
  }

  /**
   * By default the progress is hidden and the message is empty.
   */
  @Serializable
  data class Progress(
    val visible: Boolean = false,

    val message: String = ""
  )

  /**
   * A data class representing the path to a directory.
   */
  @Serializable
  data class DirectoryPath(val name: String)
}
