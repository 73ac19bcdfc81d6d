/*
 * Compares pairs with the wrapped comparator and breaks ties by first element, ascending.
 */
package br.com.zenteria.h6notas.data

import kotlin.comparisons.compareValues
import kotlin.Pair

class SpecialThenByComparator<T>(
    private val thisThenBy: Comparator<Pair<T, Comparable<*>>>,
) : Comparator<Pair<T, Comparable<*>>> {
    override fun compare(a: Pair<T, Comparable<*>>, b: Pair<T, Comparable<*>>): Int {
        val c = thisThenBy.compare(a, b)
        // Only a zero result, such as equal second values, reaches the tiebreak.
        if (c != 0) return c
        // first must itself be Comparable, or this cast fails at runtime.
        @Suppress("UNCHECKED_CAST")
        return compareValues(a.first as Comparable<Any>, b.first as Comparable<Any>)
    }
}
