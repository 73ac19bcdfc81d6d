/*
 * Orders pairs by their second component, descending, and ignores the first component entirely.
 */
package br.com.zenteria.h6notas.data

private class SecondDescendingComparator <A : Any?, B : Comparable<B>> : Comparator<Pair<A, B>> {
    override fun compare(o1: Pair<A, B>, o2: Pair<A, B>): Int {
        return compareValues(o2.second, o1.second)
    }
}
