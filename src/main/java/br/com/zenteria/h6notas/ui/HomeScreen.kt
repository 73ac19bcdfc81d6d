/*
 * Composes the Home tab from Store data. All notes are queried once and split into
 * pinned-or-favourite notes and the rest, then fed to a lazy column with a greeting header, an
 * optional folder strip and the notes. The view setting chooses the layout: "kanban" hands every
 * note to Kanban, and any other value renders the two groups through homeNotes as list, grid or
 * card items. Taps go through the Home opener objects. Long presses, list taps and kanban taps
 * open the note menu by setting Nav.sheet, either directly or through HomeNoteMenuOpener.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.zenteria.h6notas.data.Note
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store

// Início: saudação e nome, estado da sync, pastas e as notas na visualização escolhida em Ajustes
// (fixadas e favoritas primeiro; a ordem vem de Ajustes via Store.query).
@Composable
fun HomeScreen() {
    val pal = P
    val view = Store.settings.view
    // The query runs during composition and is re-read on every recomposition; both filters below
    // keep its order.
    val notes = Store.query("all")
    // The two filters are exact complements, so a note that is pinned, favourite or both appears
    // once in this group and never again in rest.
    val pinned = notes.filter { it.pinned || it.favorite }
    val rest = notes.filter { !(it.pinned || it.favorite) }
    val folders = Store.children(null)
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(PtDate.greeting, color = pal.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        Store.user?.name ?: "Você", color = pal.text, fontSize = 30.sp,
                        fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                SyncPill()
                Spacer(Modifier.width(6.dp))
                CircleIcon(Icons.Rounded.Search) { Nav.sheet = Sheet.Search }
            }
        }
        // The folder strip is left out when there are no root folders. Each card gets its note
        // count and its direct subfolder count.
        if (folders.isNotEmpty()) item {
            Column {
                SectionHeader("Pastas", "Ver todas", { Nav.tab = Tab.FOLDERS })
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (f in folders) FolderCard(f, Store.count(f.id), Store.children(f.id).size, HomeFolderMenuOpener(f), HomeFolderOpener(f))
                }
            }
        }
        // An empty note list takes priority over every view, including kanban.
        if (notes.isEmpty()) {
            item {
                EmptyState(Icons.Rounded.EditNote, "Nenhuma nota ainda", "Toque no + para escrever a primeira. Segure o + para modelos e captura rápida.", "Nova nota", { Nav.newNote() })
            }
        } else if (view == "kanban") {
            item { SectionHeader("Notas") }
            // In kanban mode the pinned split is not used; all notes go to one board, and tapping
            // a note sets Nav.sheet to that note's menu.
            item { Kanban(notes) { Nav.sheet = Sheet.NoteMenu(it.id) } }
        } else {
            if (pinned.isNotEmpty()) {
                item { SectionHeader("Fixadas") }
                homeNotes(pal, view, pinned)
            }
            if (rest.isNotEmpty()) {
                // The header reads "Notas" when there is no pinned section above it and "Recentes"
                // below one.
                item { SectionHeader(if (pinned.isEmpty()) "Notas" else "Recentes") }
                homeNotes(pal, view, rest)
            }
        }
    }
}

// As notas de uma seção do Início: cartões, quadrados (dois por fileira) ou lista num cartão.
private fun LazyListScope.homeNotes(pal: Palette, view: String, notes: List<Note>) {
    // Only "list" and "grid" are matched exactly; any other view value falls through to one
    // NoteCard item per note, keyed by note id.
    when (view) {
        "list" -> item { with(ListColumnContent(pal, notes, "home") { Nav.sheet = Sheet.NoteMenu(it.id) }) { Content() } }
        "grid" -> {
            // Notes are paired into rows of two, so 5 notes give rows of 2, 2 and 1.
            val rows = notes.chunked(2)
            // A row's key joins its notes' ids after "row:", so ids a and b give "row:a, b" and
            // the key changes whenever the pair changes.
            items(rows.size, key = HomeScreenItemKey({ "row:" + (it as List<*>).joinToString { n -> (n as Note).id } }, rows), contentType = HomeScreenItemContentType(HomeScreenNullContentType, rows)) { i ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each note sits in a Box with weight(1f), so two cards share the row width
                    // equally.
                    for (n in rows[i]) Box(Modifier.weight(1f)) { GridCard(n, HomeNoteMenuOpener(n), HomeNoteOpener(n)) }
                    // Fileira ímpar: o espaço vazio mantém o quadrado do mesmo tamanho.
                    if (rows[i].size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
        else -> items(notes.size, key = HomeScreenItemKey({ (it as Note).id }, notes), contentType = HomeScreenItemContentType(HomeScreenNullContentType, notes)) { i ->
            NoteCard(notes[i], menu = HomeNoteMenuOpener(notes[i]), onOpen = HomeNoteOpener(notes[i]))
        }
    }
}
