/*
 * Click callback that sets Nav.sheet to the menu for the captured note's id.
 */
package br.com.zenteria.h6notas.ui

import br.com.zenteria.h6notas.data.Note

internal class HomeNoteMenuOpener(private val note: Note) : () -> Unit {
    override fun invoke() {
        Nav.sheet = Sheet.NoteMenu(note.id)
    }
}
