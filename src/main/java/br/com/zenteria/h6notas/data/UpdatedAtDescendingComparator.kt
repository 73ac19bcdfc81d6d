/*
 * Orders notes most recently updated first by swapping the compared arguments.
 */
package br.com.zenteria.h6notas.data

internal class UpdatedAtDescendingComparator : Comparator<Note> {
    override fun compare(o1: Note, o2: Note): Int {
        return compareValues(o2.updatedAt, o1.updatedAt)
    }
}
