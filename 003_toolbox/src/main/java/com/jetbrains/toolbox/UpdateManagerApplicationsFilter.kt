/*
 * Accepts every application type for which UpdateManagerImpl.isSelf returns false.
 */
package com.jetbrains.toolbox

class UpdateManagerApplicationsFilter : ApplicationFilter() {
    override fun accept(applicationType: String): Boolean {
        return !UpdateManagerImpl.isSelf(applicationType)
    }
}
