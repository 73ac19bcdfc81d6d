package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import br.com.zenteria.h6notas.data.Note

/** Item content of the notes grid in [ListScreen]: a grid card or a note card, depending on the view mode. */
class GridItemContent(
    private val items: List<Note>,
    private val view: MutableState<String>,
    private val menu: (Note) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // view.value is read during composition, so changing it recomposes the item.
        val n = items[index]
        // Any value other than exactly "grid" falls back to the note card.
        if (view.value == "grid") {
            GridCard(n, { menu(n) }, { Nav.open(n.id) })
        } else {
            NoteCard(n, menu = { menu(n) }, onOpen = { Nav.open(n.id) })
        }
    }
}
