/*
 * Holds IntelliJ settings read through kotlinx.serialization, mapping snake_case keys to fields;
 * any absent key falls back to its default: empty strings, or true for showSingleProject.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJConfiguration(
  val directory: String = "",
  @SerialName("recent_projects_filename")
  val recentProjectsFilename: String = "",
  @SerialName("show_single_project")
  val showSingleProject: Boolean = true,
)
