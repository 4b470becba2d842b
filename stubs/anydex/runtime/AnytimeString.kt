// Stand-in for an outside runtime that decodes a class's hidden string table on demand.
// The table stays hidden: this stand-in decodes nothing and answers an empty string for every index.
package anydex.runtime

class AnytimeString(private val table: () -> IntArray) {
    /** The [index]th string of the table: always empty here, since nothing is decoded. */
    operator fun invoke(index: Int): String = ""
}
