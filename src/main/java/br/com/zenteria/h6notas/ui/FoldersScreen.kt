/*
 * Builds the Folders tab as a lazy column of five fixed items and draws the folder hierarchy
 * recursively from Store. FolderTree composes one row per child of parent, found through
 * Store.children. When a row is expanded, FolderTree calls itself for that folder one level
 * deeper, directly under its row. Each folder's open flag is saved per id so it survives
 * configuration changes.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.zenteria.h6notas.data.Store

// Aba Pastas: topo com busca e nova pasta, listas inteligentes, árvore de pastas, Tags, Arquivadas
// e Lixeira.
@Composable
fun FoldersScreen() {
    val pal = P
    // Both holders are remembered keyed on pal, so they are rebuilt only when pal changes and
    // otherwise survive recomposition; their composables are then called through with.
    val newFolder = remember(pal) { FoldersScreenNewFolderItem(pal) }
    val manage = remember(pal) { FoldersScreenManageItem(pal) }
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 120.dp),
    ) {
        item { FoldersHeaderRow(pal) }
        item { FoldersListCard(pal, Store) }
        item { FoldersSectionLabel(pal) }
        item { with(newFolder) { NewFolder() } }
        item { with(manage) { Manage() } }
    }
}

/**
 * Árvore de pastas a partir de [parent] (null = raiz). Cada nível recua a linha; a seta abre as
 * subpastas, até 5 níveis (depth 0..4). Toque abre a lista da pasta, toque longo o menu.
 */
@Composable
fun FolderTree(parent: String?, depth: Int) {
    val pal = P
    // key(f.id) ties each row's remembered state to the folder id, so inserting or reordering
    // siblings keeps every open flag with its own folder.
    for (f in Store.children(parent)) key(f.id) {
        // This only checks whether children exist; the recursive call fetches them again when the
        // row is opened.
        val hasSubs = Store.children(f.id).isNotEmpty()
        var open by rememberSaveable(f.id) { mutableStateOf(false) }
        Row(
            Modifier.fillMaxWidth().bouncy(onLongPress = HomeFolderMenuOpener(f), onClick = HomeFolderOpener(f))
                .padding(start = 14.dp + 18.dp * depth, end = 10.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(H6.color(f.color)), contentAlignment = Alignment.Center) {
                Icon(H6.icon(f.icon), null, Modifier.size(19.dp), Color.White)
            }
            Text(
                f.name, Modifier.weight(1f).padding(horizontal = 12.dp), color = pal.text,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (f.locked) Icon(Icons.Rounded.Lock, "Bloqueada", Modifier.padding(end = 6.dp).size(16.dp), pal.muted)
            // A folder counts as shared when shared is set or shareCount is positive; a null count
            // is treated as 0.
            if (f.shared != null || (f.shareCount ?: 0) > 0) Icon(Icons.Rounded.Group, "Compartilhada", Modifier.padding(end = 6.dp).size(16.dp), H6.blue)
            Text(Store.count(f.id).toString(), color = pal.muted, fontWeight = FontWeight.SemiBold)
            // Rows at depth 4 never get an arrow, even when they have children. Rows without an
            // arrow get an empty 30 dp box, so their counts line up with rows that have one.
            if (hasSubs && depth < 4) {
                Icon(
                    if (open) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, if (open) "Fechar" else "Abrir",
                    Modifier.padding(start = 4.dp).size(30.dp).clip(CircleShape).bouncy { open = !open }.padding(4.dp), pal.muted,
                )
            } else Box(Modifier.padding(start = 4.dp).size(30.dp))
        }
        if (open && depth < 4) FolderTree(f.id, depth + 1)
    }
}
