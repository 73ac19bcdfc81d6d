/*
 * Shows the caption "MINHAS PASTAS" in the palette's muted color, 12 sp and extra bold, as
 * lazy-list item content.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.FoldersSectionLabel(palette: Palette) {
    Text(
        text = "MINHAS PASTAS",
        modifier = Modifier.padding(start = 8.dp, top = 24.dp, bottom = 10.dp),
        color = palette.muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold
    )
}
