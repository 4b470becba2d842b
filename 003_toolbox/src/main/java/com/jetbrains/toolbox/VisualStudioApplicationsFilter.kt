/*
 * Accepts an application type only when VisualStudio does not classify it as a Visual Studio type.
 */
package com.jetbrains.toolbox

class VisualStudioApplicationsFilter : ApplicationFilter() {
  override fun accept(applicationType: String): Boolean =
    !VisualStudio.isVisualStudioApplicationType(applicationType)
}
