/*
 * Wraps a list of application quality levels in one data value that compares by its contents.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality

data class SelfUpdateFilter(val levels: List<ApplicationQuality>)
