/*
 * Draws one lazy-grid cell per template: a card with a colored icon badge, the template's name and
 * its description. The grid calls invoke with its item scope and an index, and the index picks the
 * template out of items. Tapping the card hands folder and that template to a TemplateNoteCreator.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class TemplateItem(
  private val items: List<Template>,
  private val pal: Palette,
  private val folder: String?,
) {
  /**
   * i must lie within items' bounds, or items[i] throws IndexOutOfBoundsException.
   */
  @Composable operator fun invoke(scope: LazyGridItemScope, i: Int) =
    run {
      val tpl = items[i]
      // remember is keyed on folder and tpl, so the click handler is rebuilt only when one of them
      // changes and other recompositions reuse the same creator.
      Column(
        Modifier
          .card(22.dp, pal)
          .bouncy(
            // blocks() runs on each click: the note is created in folder and opened.
            onClick = remember(folder, tpl) { TemplateNoteCreator(folder, tpl) },
          ).padding(16.dp)
          .heightIn(min = 130.dp),
        verticalArrangement = Arrangement.Top,
      ) {
        // Badge: a 42dp square with 13dp rounded corners, filled from tpl.color, with the icon
        // centered and tinted white.
        Box(
          Modifier
            .size(42.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(H6.color(tpl.color)),
          Alignment.Center,
        ) { Icon(tpl.icon, null, tint = Color.White) }
        Text(
          tpl.name,
          color = pal.text,
          fontWeight = FontWeight.Bold,
          modifier = Modifier.padding(top = 8.dp),
        )
        Text(tpl.desc, color = pal.text2, fontSize = 12.sp)
      }
    }
}
