/*
 * Presents the matches that nextMatch finds in text as a Sequence of IntRange, iterated by
 * MatchIterator.
 */
package text.matching

class MatchSequence(
    val text: CharSequence,
    val startIndex: Int,
    val limit: Int,
    val nextMatch: (CharSequence, Int) -> Pair<Int, Int>?,
) : Sequence<IntRange> {
    override fun iterator(): Iterator<IntRange> = MatchIterator(this)
}
