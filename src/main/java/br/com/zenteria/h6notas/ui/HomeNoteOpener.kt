/*
 * Click callback that opens the captured note by its id through Nav.open.
 */
package br.com.zenteria.h6notas.ui

import br.com.zenteria.h6notas.data.Note

internal class HomeNoteOpener(private val note: Note) : () -> Unit {
    override fun invoke() {
        Nav.open(note.id)
    }
}
