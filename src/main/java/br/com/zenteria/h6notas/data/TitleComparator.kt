/*
 * Orders notes by title alphabetically, ignoring case, by lowercasing both titles before
 * comparing.
 */
package br.com.zenteria.h6notas.data

private class TitleComparator : Comparator<Note> {
    override fun compare(o1: Note, o2: Note): Int {
        val a = o1.title.lowercase()
        val b = o2.title.lowercase()
        return compareValues(a, b)
    }
}
