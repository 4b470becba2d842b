/*
 * Parses a dotted version string into parts and orders versions part by part, while equality and
 * hashing use only the raw string.
 */
package com.jetbrains.toolbox.datamodel

class Version(val asString: String): Comparable<Version> {
  companion object {
    private val versionRegex = "\\.".toRegex()
    val ZERO = Version("")
  }

  val components: List<VersionPart> = parseVersion(asString)
  
  /**
   * Compares paired parts from left to right; if all shared parts match, the longer list wins, so
   * 1.2.1 sorts after 1.2.
   */
  override fun compareTo(other: Version): Int {
    components.zip(other.components).forEach { (thisPart, otherPart) ->
      val result = thisPart.compareTo(otherPart)
      if (result != 0) return result
    }
    return components.size - other.components.size
  }
  
  override fun equals(other: Any?):Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    if (asString != (other as Version).asString) return false

    return true
  }

  fun majorVersion() : String {
    // Returns the text before the first dot, so "2023.1" gives "2023".
    return asString.split('.').first()
  }

  override fun hashCode() : Int{
    return asString.hashCode()
  }
  
  override fun toString() = asString

  private fun parseVersion(v: String): List<VersionPart> =
      versionRegex.split(v).map { VersionPart.from(it) }
}
