/*
 * Holds a nullable selected quality alongside a list of quality levels.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateQuality(val selected: ApplicationQuality?, val levels: List<ToolUpdateQualityLevel>)
