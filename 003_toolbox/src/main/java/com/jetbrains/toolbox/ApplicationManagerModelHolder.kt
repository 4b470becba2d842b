/*
 * Gives read access to the current ApplicationManagerModel through one method.
 */
package com.jetbrains.toolbox

interface ApplicationManagerModelHolder {
    fun getModel(): ApplicationManagerModel
}
