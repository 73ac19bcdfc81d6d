/*
 * Wraps another pair comparator and breaks its ties by the note's updatedAt, newest first.
 */
package br.com.zenteria.h6notas.data

private class ThenUpdatedAtDescendingComparator <B : Any?> (
    private val previous: Comparator<Pair<Note, B>>
) : Comparator<Pair<Note, B>> {
    override fun compare(o1: Pair<Note, B>, o2: Pair<Note, B>): Int {
        val primary = previous.compare(o1, o2)
        // Any nonzero result from the wrapped comparator wins, so updatedAt is checked only on a
        // tie.
        if (primary != 0) return primary
        return compareValues(o2.first.updatedAt, o1.first.updatedAt)
    }
}
