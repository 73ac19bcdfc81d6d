/*
 * Draws the group heading `g` as small, extra-bold text in the palette's muted colour, padded 10dp
 * above and 8dp below.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Group heading item in [ListScreen]. */
internal class ListItemLabel(
    private val pal: Palette,
    private val g: String,
) {
    @Composable
    fun Label() {
        // The heading is shown exactly as given in `g`, with no trimming or case change.
        Text(
            g,
            Modifier.padding(top = 10.dp, bottom = 8.dp),
            color = pal.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
