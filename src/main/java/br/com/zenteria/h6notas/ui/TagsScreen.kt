/*
 * Shows every tag that Store.getAllTags reports, each with its count, as rows in a scrolling card.
 * Tapping a tag pushes a list screen filtered by it. When there are no tags, an empty state
 * explains how to write one in a note.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.zenteria.h6notas.data.Store

// Tags: todas as #tags das notas, mais usadas primeiro, com a contagem; cada uma abre sua lista.
@Composable
fun TagsScreen() {
    val pal = P
    val tags = Store.getAllTags()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 120.dp)) {
        TopBar("Tags")
        Column(Modifier.padding(horizontal = 20.dp)) {
            if (tags.isEmpty()) {
                EmptyState(Icons.Rounded.Tag, "Nenhuma tag ainda", "Escreva #tag em qualquer nota para organizar por assunto.")
            } else {
                Column(Modifier.card(24.dp, pal)) {
                    // Each entry destructures into the tag text and its count. The tag shows as
                    // "#t" and the count as trailing text.
                    for ((t, n) in tags) {
                        SetRow(Icons.Rounded.Tag, "#$t", H6.pink, trailingText = n.toString()) {
                            // The list screen receives a "tag:"-prefixed key, so tag "trabalho"
                            // opens Screen.List("tag:trabalho").
                            Nav.push(Screen.List("tag:$t"))
                        }
                    }
                }
            }
        }
    }
}
