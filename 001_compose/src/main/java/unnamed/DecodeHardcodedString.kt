package unnamed

/**
 * The decoder of the strings that the code keeps hidden. It decodes nothing (the project's rule on hidden
 * strings): it returns [encoded] unchanged, whatever the [key].
 */
@Suppress("UNUSED_PARAMETER")
fun decodeHardcodedString(encoded: String, key: Int = 0): String = encoded
