/*
 * Splits text into the ranges that lie between matches, computed lazily one per step. computeNext
 * fills nextRange, and state records whether a range is pending (-1), ready (1) or exhausted (0).
 * searchFrom is where the current piece starts. fromAdv is where the next search begins, and -1
 * there means the last piece has been produced.
 */
package text.matching

/**
 * Recorre los tramos de [MatchSequence.text] que quedan entre las coincidencias
 * que devuelve [MatchSequence.nextMatch].
 */
class MatchIterator(private val input: MatchSequence) : Iterator<IntRange> {
    private var fromAdv = input.startIndex.coerceIn(0, input.text.length)
    private var counter = 0
    private var searchFrom = fromAdv
    private var nextRange: IntRange? = null
    private var state: Int = -1

    private fun computeNext() {
        val cursor = fromAdv
        if (cursor < 0) {
            state = 0
            nextRange = null
            return
        }
        val txtLen = input.text.length
        val limit = input.limit
        // With limit 3, the third call yields everything left from searchFrom. A cursor past the
        // end, reached after an empty match at the end, also yields the tail.
        if (limit > 0 && ++counter >= limit || cursor > txtLen) {
            nextRange = searchFrom..txtLen - 1
            fromAdv = -1
        } else {
            val match = input.nextMatch(input.text, fromAdv)
            if (match == null) {
                nextRange = searchFrom..txtLen - 1
                fromAdv = -1
            } else {
                val next = match.first
                val step = match.second
                // For text "a,b" with a match at 1 of length 1, this gives 0 until 1, and
                // searchFrom becomes 2.
                nextRange = if (next <= Int.MIN_VALUE) IntRange.EMPTY else searchFrom until next
                searchFrom = next + step
                // una coincidencia vacía avanza una posición para no repetirse
                fromAdv = searchFrom + if (step == 0) 1 else 0
            }
        }
        state = 1
    }

    override fun hasNext(): Boolean {
        if (state == -1) computeNext()
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) computeNext()
        // Once the tail piece has been returned, further calls throw.
        if (state == 0) throw NoSuchElementException()
        val result = nextRange!!
        nextRange = null
        state = -1
        return result
    }

}
