/*
 * Renders, as one lazy list item, an optional banner that offers to turn the date suggestion in
 * state.hint into the note's reminder, followed by a 240dp tappable area that focuses a text block
 * at the end of the editor. Accepting and dismissing the banner both set hinted and clear hint, so
 * it does not reappear for this editor state. The tap area reads and mutates state.blocks directly
 * and then asks the state to focus the chosen block.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.zenteria.h6notas.data.Block
import br.com.zenteria.h6notas.data.Note
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store

/**
 * Faixa “criar lembrete” + área tocável que foca o fim do editor. A sugestão
 * de data fica no [EditorState].
 */
internal class ReminderHintSlot(
    private val state: EditorState,
    private val note: Note,
    private val noteId: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                val hint = state.hint
                // All three must hold: a suggested date, not yet answered, and no reminder already
                // set on the note, so saving a reminder elsewhere also hides the banner.
                if (hint != null && !state.hinted && note.reminderAt == null) {
                    Row(
                        Modifier.padding(top = 10.dp).clip(RoundedCornerShape(14.dp))
                            .background(H6.blue.copy(alpha = 0.12f))
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Rounded.AutoAwesome, null, tint = H6.blue, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        // weight(1f) gives the question the remaining row width, leaving Criar and
                        // the close icon at natural size.
                        Text("Criar lembrete para ${PtDate.whenStr(hint)}?", Modifier.weight(1f),
                            color = H6.blue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text("Criar", Modifier.bouncy {
                            // The lambda captures the local hint, so it still holds the date after
                            // state.hint is cleared on the next line.
                            Store.update(noteId, true) { n -> n.copy(reminderAt = hint) }
                            state.hinted = true; state.hint = null
                            Store.show("Lembrete criado ⏰")
                        }.padding(6.dp), color = H6.blue, fontWeight = FontWeight.ExtraBold)
                        Icon(Icons.Rounded.Close, null, tint = H6.blue,
                            modifier = Modifier.size(18.dp).bouncy { state.hinted = true; state.hint = null })
                    }
                }
                Box(Modifier.fillMaxWidth().height(240.dp).bouncy {   // tocar em qualquer área foca o editor do fim
                    // In read-only mode the tap does nothing and no block is added.
                    if (!state.readonly) {
                        var last = state.blocks.lastOrNull()
                        // A new empty paragraph is appended when there are no blocks, the last
                        // block is not text, or it already has text; an empty trailing text block
                        // is reused, so repeated taps add at most one.
                        if (last == null || !last.isText || last.text.isNotEmpty()) { last = Block.of("p"); state.blocks.add(last) }
                        // Offset 0 is also the end here, because the focused block is always
                        // empty.
                        state.focus(last.id, 0)
                    }
                })
    }
}
