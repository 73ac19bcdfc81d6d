/*
 * Renders a card of seven fixed rows inside a Column styled by Modifier.card(24.dp, palette), in
 * the order they are listed. Each entry pairs a key with an icon and a label-and-color pair. The
 * same key string is used twice: once to ask store.query for the row's count, and once to build
 * the Screen.List that Nav.push receives on tap.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.zenteria.h6notas.data.Store

@Composable
internal fun LazyItemScope.FoldersListCard(palette: Palette, store: Store) {
    Column(
        modifier = Modifier.card(24.dp, palette),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The list is rebuilt on every composition. meta.second is a color name handed to
        // H6.color, for example "violet" for the first row.
        listOf(
            Triple("all", Icons.Rounded.Description, "Todas as notas" to "violet"),
            Triple("inbox", Icons.Rounded.Inbox, "Sem pasta" to "gray"),
            Triple("pinned", Icons.Rounded.PushPin, "Fixadas e favoritas" to "orange"),
            Triple("shared", Icons.Rounded.Group, "Compartilhadas" to "blue"),
            Triple("reminders", Icons.Rounded.Notifications, "Lembretes" to "coral"),
            Triple("checklists", Icons.Rounded.Checklist, "Checklists" to "green"),
            Triple("locked", Icons.Rounded.Lock, "Bloqueadas" to "indigo")
        ).forEach { (key, ic, meta) ->
            SetRow(ic, meta.first, H6.color(meta.second), trailingText = store.query(key).size.toString()) { Nav.push(Screen.List(key)) }
        }
    }
}
