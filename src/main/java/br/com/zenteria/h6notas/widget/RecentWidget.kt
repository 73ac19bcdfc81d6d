/*
 * Renders a home-screen widget listing up to six notes, with a header holding the logo, a
 * "Recentes" title and a round + button that opens the new-note link. provideGlance first loads
 * the notes from Widgets.notes, orders and trims them, and resolves each note's lock state on the
 * main dispatcher. Only then does it build the Glance layout, which reads those captured snapshots
 * and makes no further store calls. Each row opens its own note through a link built by
 * Widgets.link, and the widget shows what was loaded during that provideGlance call.
 */
package br.com.zenteria.h6notas.widget

import android.content.Context
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import br.com.zenteria.h6notas.R
import br.com.zenteria.h6notas.data.Note
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Últimas notas (toque abre a nota) — com logo no topo e botão + que cria nota. */
class RecentWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Sorting descending on a Boolean puts pinned notes first, and ties are ordered by newest
        // updatedAt. For example, a pinned note edited yesterday comes before an unpinned one
        // edited today. take(6) caps the list, and fewer notes simply give fewer rows.
        val notes = Widgets.notes(context)
            .sortedWith(compareByDescending<Note> { it.pinned }.thenByDescending { it.updatedAt })
            .take(6)
        // Lock state is resolved here, keyed by note id, so the rows only do map lookups. A
        // missing key yields null, which the later == true check treats as unlocked.
        val lockedById = withContext(Dispatchers.Main) {
            notes.associate { it.id to Store.isLockedView(it) }
        }
        provideContent {
            Column(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(ImageProvider(R.drawable.widget_card))
                    .cornerRadius(26.dp)
                    .padding(12.dp)
            ) {
                Row(
                    modifier = GlanceModifier.fillMaxWidth().padding(bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Logo no topo
                    Image(
                        provider = ImageProvider(R.drawable.logo),
                        contentDescription = null,
                        modifier = GlanceModifier.size(24.dp).cornerRadius(7.dp),
                    )
                    Spacer(GlanceModifier.width(8.dp))
                    // defaultWeight lets the title fill the leftover width, which pushes the +
                    // button to the right edge.
                    Text(
                        "Recentes",
                        modifier = GlanceModifier.defaultWeight(),
                        style = TextStyle(color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                    )
                    // A 30dp box with a 15dp corner radius draws as a circle.
                    Box(
                        modifier = GlanceModifier.size(30.dp)
                            .background(ImageProvider(R.drawable.widget_gradient)).cornerRadius(15.dp)
                            .clickable(actionStartActivity(Widgets.link(context, "h6notas://new"))),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("+", modifier = GlanceModifier, style = TextStyle(color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold))
                    }
                }
                // With no notes the hint is shown, and the LazyColumn below still composes but has
                // zero items.
                if (notes.isEmpty()) {
                    Text("Nenhuma nota ainda. Toque no + para começar ✨",
                        style = TextStyle(color = Muted, fontSize = 13.sp))
                }
                LazyColumn {
                    // Item ids come from the note id's hashCode widened to Long, so rows keep
                    // their identity when the list is redrawn.
                    items(notes.size, itemId = { notes[it].id.hashCode().toLong() }) { idx ->
                        val note = notes[idx]
                        Row(
                            modifier = GlanceModifier
                                .fillMaxWidth()
                                .padding(vertical = 5.dp)
                                .clickable(actionStartActivity(Widgets.link(context, "h6notas://note/${note.id}"))),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // An 8dp box with a 4dp radius forms a round dot in the note's colour.
                            Box(
                                modifier = GlanceModifier.size(8.dp)
                                    .background(ColorProvider(dot(note.color)))
                                    .cornerRadius(4.dp),
                            ) {}
                            Spacer(GlanceModifier.width(9.dp))
                            Column(modifier = GlanceModifier.defaultWeight()) {
                                // The title is kept to one line, with a pin prefix for pinned
                                // notes.
                                Text(
                                    (if (note.pinned) "📌 " else "") + note.title,
                                    maxLines = 1,
                                    style = TextStyle(color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold),
                                )
                                // Locked notes show a fixed label instead of their content.
                                // Otherwise the preview is shown, and a blank preview falls back
                                // to the short date, so that date then appears here as well as at
                                // the row's end.
                                Text(
                                    if (lockedById[note.id] == true) "🔒 Bloqueada"
                                    else note.preview.ifBlank { PtDate.short(note.updatedAt) },
                                    maxLines = 1,
                                    style = TextStyle(color = Muted, fontSize = 12.sp),
                                )
                            }
                            // The trailing short date is always shown, whatever the subtitle
                            // holds.
                            Text(PtDate.short(note.updatedAt), style = TextStyle(color = Muted, fontSize = 11.sp))
                        }
                    }
                }
            }
        }
    }
}
