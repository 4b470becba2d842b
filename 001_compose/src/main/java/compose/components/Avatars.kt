package compose.components

import java.util.Locale

private object Avatars {

    fun initials(text: String): String {
        // Drop surrogate halves so emoji and similar characters never become initials
        val normalized = text.filter { !it.isHighSurrogate() && !it.isLowSurrogate() }.trim()
        val parts = normalized
            .split(' ', ',', '`', '\'', '"')
            .filter { it.isNotBlank() }
            .let { items ->
                if (items.size > 2) {
                    listOf(items.first(), items.last())
                } else {
                    items
                }
            }
            .take(2)

        return if (parts.size == 1) {
            generateFromCamelCase(parts.first())
        } else {
            parts.map { it.first() }
                .joinToString("")
                .uppercase(Locale.getDefault())
        }
    }

    private fun generateFromCamelCase(text: String): String {
        return text.filterIndexed { i, c -> i == 0 || c.isUpperCase() }
            .take(2)
            .uppercase(Locale.getDefault())
    }

    fun initials(firstName: String, lastName: String): String {
        return listOf(firstName, lastName).joinToString("") { it.first().toString() }
    }
}
