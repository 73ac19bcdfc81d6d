/*
 * Draws one cell of an icon-picker grid. It reads the name at `index` from `items` and marks the
 * cell selected when that name equals the shared `icon` state. A selected cell takes the colour
 * named in `color` through H6.color, and other cells use the palette surface. Tapping the cell
 * writes the name back into `icon`, which then selects it.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

class FolderSheetItemContent(
    private val items: List<String>,
    private val pal: Palette,
    private val icon: MutableState<String>,
    private val color: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val s = items[index]
        val sel = icon.value == s
        // Keyed on the name, so one handler is kept across recompositions and a new one is made
        // only when the index maps to a different name.
        val onClick = remember(s) { FolderSheetIconAction(s, icon) }
        Box(
            Modifier
                .height(46.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (sel) H6.color(color.value) else pal.surface3,
                )
                .bouncy(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(H6.icon(s), null, tint = if (sel) androidx.compose.ui.graphics.Color.White else pal.text2)
        }
    }
}
