package com.jetbrains.toolbox

/**
 * Outcome of an install action of a remote item
 * @param details outcome of the install
 * @param errorString error description, empty by default
 * @param patchDetails outcome of the patching
 * @param integratedSuccessfully accepted but not stored
 */
class InstallResult(
  val details: InstallOutcome,
  val errorString: String = "",
  val patchDetails: PatchOutcome = PatchOutcome.NO_PATCHES,
  integratedSuccessfully: Boolean = true,
)
