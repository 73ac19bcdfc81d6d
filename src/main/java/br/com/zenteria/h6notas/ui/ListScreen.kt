package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material.icons.rounded.ViewAgenda
import androidx.compose.material.icons.rounded.ViewKanban
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.zenteria.h6notas.data.Note
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.now

// Título e ícone (estado vazio) de cada escopo de lista; "folder:<id>" e "tag:<t>" vêm da pasta/tag.
private val scopeInfo = mapOf(
    "all" to ("Todas as notas" to Icons.Rounded.Description),
    "inbox" to ("Sem pasta" to Icons.Rounded.Inbox),
    "pinned" to ("Fixadas e favoritas" to Icons.Rounded.PushPin),
    "shared" to ("Compartilhadas" to Icons.Rounded.Group),
    "reminders" to ("Lembretes" to Icons.Rounded.Notifications),
    "checklists" to ("Checklists" to Icons.Rounded.Checklist),
    "locked" to ("Bloqueadas" to Icons.Rounded.Lock),
    "archived" to ("Arquivadas" to Icons.Rounded.Archive),
    "trash" to ("Lixeira" to Icons.Rounded.Delete),
)

// Ordem em que o botão de visualização percorre as vistas.
private val views = listOf("cards", "grid", "list", "kanban")

/**
 * Lista de um escopo de Store.query, agrupada por data (PtDate.group), na visualização escolhida em
 * Ajustes (trocável aqui só para esta tela). Uma pasta mostra as subpastas e cria notas nela; a
 * lixeira mostra as pastas excluídas e oferece esvaziar.
 */
@Composable
fun ListScreen(scope: String) {
    val pal = P
    val kind = scope.substringBefore(":")
    val arg = scope.substringAfter(":", "")
    val folder = if (kind == "folder") Store.folders[arg] else null
    val view = remember(scope) { mutableStateOf(Store.settings.view) }
    val notes = Store.query(scope)
    val menu: (Note) -> Unit = { n -> Nav.sheet = Sheet.NoteMenu(n.id) }
    val title = when (kind) {
        "folder" -> folder?.name ?: "Pasta"
        "tag" -> "#$arg"
        else -> scopeInfo[kind]?.first ?: "Notas"
    }
    val subfolders = if (kind == "folder") Store.children(arg) else emptyList()
    // Na lixeira, só a pasta do topo de cada exclusão (as de dentro voltam junto com ela).
    val trashedFolders = if (kind != "trash") emptyList() else Store.folders.values.filter { f ->
        f.deletedAt != null && !f.purged && f.parentId?.let { Store.folders[it]?.deletedAt } != f.deletedAt
    }
    // Fixadas e favoritas formam o primeiro grupo (fora da lixeira e do arquivo); lembretes se
    // dividem em próximos e passados; o resto agrupa pela data da ordem escolhida.
    val groups = notes.groupBy { n ->
        when {
            kind == "reminders" -> if ((n.reminderAt ?: 0) >= now()) "Próximos" else "Passados"
            kind != "trash" && kind != "archived" && (n.pinned || n.favorite) -> "Fixadas"
            kind == "trash" -> PtDate.group(n.deletedAt ?: n.updatedAt)
            Store.settings.sort == "created" -> PtDate.group(n.createdAt)
            else -> PtDate.group(n.updatedAt)
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(title) {
            CircleIcon(
                when (view.value) {
                    "grid" -> Icons.Rounded.GridView
                    "list" -> Icons.AutoMirrored.Rounded.ViewList
                    "kanban" -> Icons.Rounded.ViewKanban
                    else -> Icons.Rounded.ViewAgenda
                }
            ) { view.value = views[(views.indexOf(view.value) + 1) % views.size] }
            if (folder != null) {
                Spacer(Modifier.width(6.dp))
                CircleIcon(Icons.Rounded.Add) { Nav.newNote(folder.id) }
                Spacer(Modifier.width(6.dp))
                CircleIcon(Icons.Rounded.MoreHoriz) { Nav.sheet = Sheet.FolderMenu(folder.id) }
            }
            if (kind == "trash" && (notes.isNotEmpty() || trashedFolders.isNotEmpty())) {
                Spacer(Modifier.width(6.dp))
                CircleIcon(Icons.Rounded.DeleteSweep) {
                    Nav.confirm("Esvaziar lixeira?", "Todas as notas da lixeira serão excluídas para sempre.", "Esvaziar") {
                        Store.emptyTrash(); Store.show("Lixeira vazia")
                    }
                }
            }
        }

        // Subpastas ou pastas da lixeira, e o estado vazio: o primeiro item das duas formas de lista.
        val top: @Composable () -> Unit = {
            Column {
                if (kind == "trash") Text("Itens na lixeira são excluídos para sempre após 30 dias. Segure para restaurar.", color = pal.muted, fontSize = 13.sp)
                val cards = subfolders.ifEmpty { trashedFolders }
                if (cards.isNotEmpty()) {
                    SectionHeader(if (kind == "trash") "Pastas" else "Subpastas")
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        for (f in cards) FolderCard(f, Store.count(f.id), Store.children(f.id).size, HomeFolderMenuOpener(f), HomeFolderOpener(f))
                    }
                }
                if (notes.isEmpty()) {
                    when {
                        folder != null -> EmptyState(Icons.Rounded.Description, "Pasta vazia", "Crie a primeira nota desta pasta.", "Nova nota", { Nav.newNote(folder.id) })
                        kind == "trash" -> EmptyState(Icons.Rounded.Delete, "Lixeira vazia", "Notas excluídas ficam aqui por 30 dias.")
                        kind == "tag" -> EmptyState(Icons.Rounded.Tag, "Nenhuma nota com #$arg", "Escreva #$arg numa nota para ela aparecer aqui.")
                        else -> EmptyState(scopeInfo[kind]?.second ?: Icons.Rounded.Description, "Nada por aqui", "As notas de “$title” aparecem aqui.")
                    }
                }
            }
        }
        val pad = PaddingValues(start = 20.dp, end = 20.dp, bottom = 120.dp)

        if (view.value == "list" || view.value == "kanban") {
            LazyColumn(Modifier.weight(1f), contentPadding = pad) {
                item { top() }
                if (notes.isNotEmpty() && view.value == "kanban") {
                    item { Kanban(notes, menu) }
                } else if (notes.isNotEmpty()) {
                    for ((g, list) in groups) {
                        item { ListItemLabel(pal, g).Label() }
                        item { with(ListColumnContent(pal, list, kind, menu)) { Content() } }
                    }
                }
            }
        } else {
            // Cartões ocupam a fileira inteira; quadrados vão dois por fileira.
            LazyVerticalGrid(
                GridCells.Fixed(2), Modifier.weight(1f), contentPadding = pad,
                verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item(span = { GridItemSpan(maxLineSpan) }) { top() }
                for ((g, list) in groups) {
                    item(span = { GridItemSpan(maxLineSpan) }) { ListItemLabel(pal, g).Label() }
                    items(
                        list.size,
                        key = ItemsKeyAt({ (it as Note).id }, list),
                        span = ItemsSpanAt({ s, _ -> GridItemSpan(if (view.value == "grid") 1 else s.maxLineSpan) }, list),
                        contentType = ItemsContentTypeAt(ItemsDefaultContentType, list),
                    ) { i -> with(GridItemContent(list, view, menu)) { Content(i) } }
                }
            }
        }
    }
}

/** Kanban: uma coluna por status (Ideia, A fazer, Fazendo, Concluído); sem status só aparece se houver. */
@Composable
internal fun Kanban(notes: List<Note>, menu: (Note) -> Unit) {
    val pal = P
    val byStatus = notes.groupBy { it.status?.takeIf { s -> statusLabels.any { l -> l.first == s } } }
    val cols = listOf<Pair<String?, String>>(null to "Sem status").filter { !byStatus[null].isNullOrEmpty() } + statusLabels
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
    ) {
        for ((k, label) in cols) {
            val xs = byStatus[k].orEmpty()
            Column(Modifier.width(260.dp).glass(22.dp, pal).padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), color = pal.text, fontWeight = FontWeight.ExtraBold)
                    Text(xs.size.toString(), color = pal.muted, fontWeight = FontWeight.Bold)
                }
                for (n in xs) NoteCard(n, menu = { menu(n) }, onOpen = { Nav.open(n.id) })
            }
        }
    }
}
