/*
 * Draws one group's notes inside a single card, one row each, with a divider between neighbouring
 * rows. The `kind` value decides what each row shows: dates are hidden when it is "folder", and
 * the folder is shown only when it is "trash". Tapping a row opens that note by id through Nav,
 * and its more action hands the note to `menu`.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.zenteria.h6notas.data.Note

/** Card item in [ListScreen] listing a group's notes as rows separated by dividers. */
internal class ListColumnContent(
    private val pal: Palette,
    private val list: List<Note>,
    private val kind: String,
    private val menu: (Note) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier.card(20.dp, pal),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            for ((cardIndex, note) in list.withIndex()) {
                NoteRow(
                    note,
                    showDate = kind != "folder",
                    showFolder = kind == "trash",
                    onMore = { menu(note) },
                    onClick = { Nav.open(note.id) },
                )
                // Dividers go only between rows. With 3 notes, indices 0 and 1 get one and index 2
                // does not. An empty list draws an empty card.
                if (cardIndex < list.size - 1) {
                    HorizontalDivider(Modifier.padding(start = 14.dp), color = pal.line)
                }
            }
        }
    }
}
