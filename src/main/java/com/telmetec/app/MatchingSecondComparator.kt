package com.telmetec.app

/**
 * Orders pairs by their Int second value only; the first element never affects the result.
 */
class MatchingSecondComparator : Comparator<Pair<Any, Int>> {
    override fun compare(a: Pair<Any, Int>, b: Pair<Any, Int>) =
        compareValues(a.second, b.second)
}
