/*
 * Accepts a type only if every filter does; no filters accepts all.
 */
package com.jetbrains.toolbox

class ApplicationFilters(private vararg val filters: ApplicationFilter) : ApplicationFilter() {
    override fun accept(applicationType: String): Boolean {
        return filters.all { it.accept(applicationType) }
    }
}
