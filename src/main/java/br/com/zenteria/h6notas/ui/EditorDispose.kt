package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.DisposableEffectResult

import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.now

/** Ao sair do editor: salva e, se a nota ficou vazia e foi criada há menos de uma hora, purga. */
class EditorDispose(private val state: EditorState, private val noteId: String) :
    DisposableEffectResult {
    override fun dispose() {
        // Flush first so the emptiness check below sees the latest content.
        state.flush()
        Store.editingId = null
        val after = Store.notes[noteId]
        // 60 * 60 * 1000 ms is one hour. Trashed or shared notes are never purged.
        if (after != null && after.deletedAt == null && after.shared == null &&
            after.content.isEmpty && now() - after.createdAt < 60 * 60 * 1000L
        ) Store.purge(noteId)
    }
}
