/*
 * Renders the management card on the folders list: rows for tags, archived notes and trash, each
 * showing a count, then a hint line below the card. Counts are read from Store whenever this
 * recomposes, and tapping a row pushes the matching screen through Nav.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zenteria.h6notas.data.Store

internal class FoldersScreenManageItem(private val pal: Palette) {
    @Composable
            fun LazyItemScope.Manage() {
            Column(Modifier.padding(top = 18.dp).card(24.dp, pal)) {
                // The tag count is the size of the full tag list, while the archived and trash
                // rows count Store.query results using the same filter strings later passed to
                // Screen.List.
                SetRow(Icons.Rounded.Tag, "Tags", H6.pink, null, Store.getAllTags().size.toString()) { Nav.push(Screen.Tags) }
                SetRow(Icons.Rounded.Archive, "Arquivadas", H6.teal, null, Store.query("archived").size.toString()) { Nav.push(Screen.List("archived")) }
                SetRow(Icons.Rounded.Delete, "Lixeira", H6.coral, null, Store.query("trash").size.toString()) { Nav.push(Screen.List("trash")) }
            }
            Text("Toque e segure uma pasta para ver atalhos. Até 5 níveis de subpastas.", Modifier.padding(12.dp), color = pal.muted, fontSize = 12.5.sp)
        }
}
