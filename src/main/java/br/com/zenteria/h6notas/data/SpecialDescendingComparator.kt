/*
 * Orders pairs by their second value, largest first, by swapping the arguments to compareValues.
 */
package br.com.zenteria.h6notas.data

import kotlin.comparisons.compareValues
import kotlin.Pair

class SpecialDescendingComparator<T> : Comparator<Pair<T, Comparable<*>>> {
    override fun compare(a: Pair<T, Comparable<*>>, b: Pair<T, Comparable<*>>): Int {
        // Unchecked casts: second values of mismatched types throw ClassCastException when
        // compared.
        @Suppress("UNCHECKED_CAST")
        return compareValues(b.second as Comparable<Any>, a.second as Comparable<Any>)
    }
}
