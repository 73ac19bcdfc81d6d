/*
 * Draws a header row with a bold "Pastas" title, then SyncPill(true) and two CircleIcon buttons
 * separated by 6 dp spacers. The buttons do nothing but assign a new value to the shared Nav.sheet
 * when tapped. The LazyItemScope receiver means it can only be called inside lazy-list item
 * content.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.FoldersHeaderRow(palette: Palette) {
    Row(
        modifier = Modifier.padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Pastas",
            modifier = Modifier.weight(1f),
            color = palette.text,
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold
        )
        SyncPill(true)
        Spacer(Modifier.width(6.dp))
        // The search icon sets Nav.sheet to Sheet.Search, and the other icon sets it to
        // Sheet.FolderEdit with both arguments null.
        CircleIcon(Icons.Rounded.Search) { Nav.sheet = Sheet.Search }
        Spacer(Modifier.width(6.dp))
        CircleIcon(Icons.Rounded.CreateNewFolder) {
            Nav.sheet = Sheet.FolderEdit(null, null)
        }
    }
}
