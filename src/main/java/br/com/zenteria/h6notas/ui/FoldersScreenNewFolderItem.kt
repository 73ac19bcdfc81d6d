/*
 * Renders the folder card: the folder tree, then a row that opens the folder editor.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FoldersScreenNewFolderItem(private val pal: Palette) {
    @Composable
            fun LazyItemScope.NewFolder() = Column(Modifier.card(24.dp, pal)) {
            // The tree comes first, so it is drawn above the add row.
            FolderTree(null, 0)
            // Sets Nav.sheet instead of pushing a Screen, so the editor opens as a sheet over this
            // list.
            SetRow(Icons.Rounded.Add, "Nova pasta", H6.violet.copy(.15f), null, null, H6.violet) { Nav.sheet = Sheet.FolderEdit(null, null) }
        }
}
