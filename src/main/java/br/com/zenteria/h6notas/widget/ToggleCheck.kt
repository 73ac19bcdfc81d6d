/*
 * Handles a tap on one checklist block in the widget. It reads the note and block ids from the
 * click's action parameters and flips that block's k value inside a Store update on the main
 * thread. It then persists the change and redraws only the tapped widget instance.
 */
package br.com.zenteria.h6notas.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import br.com.zenteria.h6notas.data.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marca/desmarca UM bloco de checklist direto do widget e persiste na hora.
 */
class ToggleCheck : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // If either key is missing, the callback returns without touching the Store or redrawing.
        val noteId = parameters[NoteKey] ?: return
        val blockId = parameters[BlockKey] ?: return
        withContext(Dispatchers.Main) {
            Store.init(context)
            Store.update(noteId) { note ->
                note.copy(content = note.content.copy(blocks = note.content.blocks.map {
                    // Because of the == true test, a null k counts as false: null becomes true,
                    // true becomes false, and false becomes true. Blocks with other ids are copied
                    // over unchanged.
                    if (it.id == blockId) it.copy(k = !(it.k == true)) else it
                }))
            }
            Store.persist(true)
        }
        // Re-renderiza esta instância do widget.
        ChecklistWidget().update(context, glanceId)
    }
}
