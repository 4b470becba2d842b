/*
 * Checks a requirements matcher against fixed facts about the system. A fully met set of
 * requirements, using lists, range operators, $or and $not, must give no issues. Each single unmet
 * requirement must give at least one issue.
 */
package com.jetbrains.toolbox

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class QueryTest {
    /**
     * glibc is a number here, while the requirements compare it against version strings.
     */
    private val query = Query(mapOf("os" to "Linux", "arch" to "aarch64", "glibc" to 2.31))
    private fun issues(requirements: String) = query.evaluate(Json.parseToJsonElement(requirements).jsonObject)

    @Test
    fun `met requirements give no issues`() {
        // The "linux" requirement matches the fact "Linux", so the case of the os name does not
        // matter. 2.31 falls within 2.28 and 3.
        assertEquals(emptyList(), issues("""{"os": "linux", "arch": ["x86_64", "aarch64"], "glibc": {"${'$'}gte": "2.28", "${'$'}lt": "3"},
            "${'$'}or": [{"os": "windows"}, {"os": "linux"}], "${'$'}not": {"os": "macos"}}"""))
    }

    @Test
    fun `each unmet requirement is an issue`() {
        // The kernel case names a fact the query does not hold, and a missing fact counts as
        // unmet.
        listOf(
            """{"os": "windows"}""",
            """{"arch": {"${'$'}nin": ["aarch64"]}}""",
            """{"glibc": {"${'$'}gt": "2.31"}}""",
            """{"kernel": {"${'$'}gte": "5"}}""",
            """{"${'$'}or": [{"os": "windows"}, {"os": "macos"}]}""",
            """{"${'$'}not": {"os": "linux"}}""",
        ).forEach { assertTrue(issues(it).isNotEmpty(), it) }
    }
}
