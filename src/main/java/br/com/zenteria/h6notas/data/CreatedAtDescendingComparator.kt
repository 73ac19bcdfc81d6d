/*
 * Orders notes newest-created first by comparing createdAt with the arguments swapped.
 */
package br.com.zenteria.h6notas.data

internal class CreatedAtDescendingComparator : Comparator<Note> {
    override fun compare(o1: Note, o2: Note): Int {
        return compareValues(o2.createdAt, o1.createdAt)
    }
}
