/*
 * Renders a home-screen widget that shows one note's checklist and lets each item be ticked from
 * the widget. provideGlance first picks the note, then builds the layout inside provideContent.
 * That layout is an empty-state prompt when no note qualifies, otherwise a header and a scrollable
 * list of the note's check blocks. Tapping the header or the empty-state button opens the app
 * through links built by Widgets.link. Tapping an item runs the ToggleCheck callback with the note
 * id and the block id.
 */
package br.com.zenteria.h6notas.widget

import android.content.Context
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import br.com.zenteria.h6notas.R
import br.com.zenteria.h6notas.data.Md
import br.com.zenteria.h6notas.data.Note
import br.com.zenteria.h6notas.data.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checklist tappable: a note's checklist with tick targets (toggle in place). */
class ChecklistWidget : GlanceAppWidget() {
    /**
     * The note is chosen before provideContent, so it stays fixed for this composition.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val notes = Widgets.notes(context)
        // Selection runs on the main dispatcher. Notes in a locked view, and notes with no "check"
        // block, are dropped. The rest sort pinned first, then by newest updatedAt, so a pinned
        // older note beats an unpinned newer one. An empty result gives null and the empty state.
        val note = withContext(Dispatchers.Main) {
            notes
                .filter { !Store.isLockedView(it) && it.content.blocks.any { b -> b.t == "check" } }
                .sortedWith(compareByDescending<Note> { it.pinned }.thenByDescending { it.updatedAt })
                .firstOrNull()
        }

        provideContent {
            Column(
                GlanceModifier.fillMaxSize().background(ImageProvider(R.drawable.widget_card)).cornerRadius(26.dp).padding(12.dp),
            ) {
                if (note == null) {
                    Text("Checklist", style = TextStyle(color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold))
                    Text("Crie uma nota com caixas de seleção para marcar tarefas por aqui.", style = TextStyle(color = Muted, fontSize = 12.sp))
                    Spacer(GlanceModifier.height(8.dp))
                    Box(
                        GlanceModifier.fillMaxWidth().height(40.dp).background(ImageProvider(R.drawable.widget_gradient)).cornerRadius(14.dp)
                            .clickable(actionStartActivity(Widgets.link(context, "h6notas://check"))),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("+ Criar nota", style = TextStyle(color = CardDark, fontSize = 13.sp, fontWeight = FontWeight.Bold))
                    }
                } else {
                    // checks is destructured as done, then total; for example, 3 of 5 ticked shows
                    // "3 de 5 concluídas".
                    val (done, total) = note.content.checks
                    // The whole header opens the note itself by putting its id in the link.
                    Row(
                        GlanceModifier.fillMaxWidth().padding(bottom = 6.dp)
                            .clickable(actionStartActivity(Widgets.link(context, "h6notas://note/${note.id}"))),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // defaultWeight lets the title column take the remaining width, so the
                        // logo stays at the right edge.
                        Column(GlanceModifier.defaultWeight()) {
                            Text(note.title, style = TextStyle(color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold), maxLines = 1)
                            Text("$done de $total concluídas", style = TextStyle(color = Violet, fontSize = 12.sp, fontWeight = FontWeight.Medium))
                        }
                        Image(provider = ImageProvider(R.drawable.logo), contentDescription = null, modifier = GlanceModifier.size(24.dp).cornerRadius(7.dp))
                    }
                    LazyColumn {
                        // Only "check" blocks are listed, in their order within the note; other
                        // block types are skipped.
                        val checks = note.content.blocks.filter { it.t == "check" }
                        // Each item id is the hash of its block id, so rows are keyed by block
                        // rather than by position.
                        items(checks.size, { checks[it].id.hashCode().toLong() }) { i ->
                            val b = checks[i]
                            // A null k counts as not done, the same as false.
                            val isDone = b.k == true
                            // Each indent level adds 14dp of start padding, so indent 2 gives
                            // 28dp. A tap passes the note id and block id to ToggleCheck under
                            // NoteKey and BlockKey.
                            Row(
                                GlanceModifier.fillMaxWidth().padding(start = (b.indent * 14).dp, top = 4.dp, bottom = 4.dp)
                                    .clickable(actionRunCallback<ToggleCheck>(actionParametersOf(NoteKey to note.id, BlockKey to b.id))),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Both the icon and its spoken description follow the done state.
                                Image(
                                    provider = ImageProvider(if (isDone) R.drawable.ic_w_checked else R.drawable.ic_w_unchecked),
                                    contentDescription = if (isDone) "Concluída" else "Pendente",
                                    modifier = GlanceModifier.size(22.dp),
                                )
                                Spacer(GlanceModifier.width(9.dp))
                                // Markdown is stripped for display, and blank text falls back to
                                // "Item". Done items are muted and struck through, and long text
                                // is cut at two lines.
                                Text(
                                    Md.strip(b.text).ifBlank { "Item" }.toString(),
                                    style = TextStyle(
                                        color = if (isDone) Muted else Ink,
                                        fontSize = 14.sp,
                                        textDecoration = if (isDone) TextDecoration.LineThrough else null,
                                    ),
                                    maxLines = 2,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
