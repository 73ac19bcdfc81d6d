package br.com.zenteria.h6notas.ui

import br.com.zenteria.h6notas.data.Note
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.Store

/** Create a new note inside [folder] pre-filled with [template], then open it. */
class TemplateNoteCreator(private val folder: String?, private val template: Template) : () -> Unit {
    override fun invoke() {
        // The note is created first, and only then is the sheet closed and the note opened by its
        // new id.
        val note: Note = Store.createNote(folder, NoteContent(blocks = template.blocks()))
        Nav.sheet = null
        Nav.open(note.id)
    }
}
