/*
 * Renders the note editor's header: a centered column with the update date and time, an optional
 * reminder chip and an optional status chip, followed by banners about sharing and the trash. The
 * note supplies every displayed value, while noteId is what the actions use. Tapping the reminder
 * chip opens the reminder sheet through Nav. Tapping the trash banner restores the note through
 * Store and then pops navigation.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.zenteria.h6notas.data.Note
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store

@Composable
internal fun EditorItemContent(note: Note, noteId: String, palette: Palette) {
    // Data de atualização, lembrete e status
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "${PtDate.long(note.updatedAt, true)} às ${PtDate.time(note.updatedAt)}",
            color = palette.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold
        )
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The reminder chip appears only when reminderAt is non-null; clip comes before
            // background so the tint fills the circle shape.
            note.reminderAt?.let { reminderAt ->
                Text("⏰ ${PtDate.whenStr(reminderAt)}", color = H6.orange, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(CircleShape).background(H6.orange.copy(.14f)).bouncy { Nav.sheet = Sheet.Reminder(noteId) }.padding(horizontal = 9.dp, vertical = 3.dp))
            }
            note.status?.let { s ->
                val label = mapOf("ideia" to "Ideia", "todo" to "A fazer", "doing" to "Fazendo", "done" to "Concluído")[s] ?: s
                Text(label, color = H6.violet, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(CircleShape).background(palette.accentSoft).padding(horizontal = 9.dp, vertical = 3.dp))
            }
        }
    }

    // Avisos
    note.shared?.let { share -> Banner("Compartilhada por ${share.owner.name} · ${if (share.permission == "edit") "você pode editar" else "somente leitura"}", H6.blue) }
    // The count banner shows only on notes not shared with the user, and a null shareCount counts
    // as 0, so no banner appears.
    if (note.shared == null && (note.shareCount ?: 0) > 0) Banner("Compartilhada com ${note.shareCount} pessoa(s)", H6.blue)
    // Restore is called before Nav.pop(), so the note leaves the trash before the editor closes.
    if (note.deletedAt != null) Banner("Esta nota está na lixeira. Toque para restaurar.", H6.orange) {
        Store.restore(noteId); Nav.pop()
    }
}
