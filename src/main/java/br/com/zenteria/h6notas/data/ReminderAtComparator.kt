/*
 * Orders notes by reminderAt, ascending. A null reminder counts as Long.MAX_VALUE, so notes
 * without one sort last.
 */
package br.com.zenteria.h6notas.data

private class ReminderAtComparator : Comparator<Note> {
    override fun compare(o1: Note, o2: Note): Int {
        val a = o1.reminderAt ?: Long.MAX_VALUE
        val b = o2.reminderAt ?: Long.MAX_VALUE
        return compareValues(a, b)
    }
}
