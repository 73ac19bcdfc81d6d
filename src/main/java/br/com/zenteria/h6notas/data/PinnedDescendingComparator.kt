/*
 * Orders notes by pinned, descending, by swapping the arguments to reverse the natural order.
 */
package br.com.zenteria.h6notas.data

private class PinnedDescendingComparator : Comparator<Note> {
    override fun compare(o1: Note, o2: Note): Int {
        return compareValues(o2.pinned, o1.pinned)
    }
}
