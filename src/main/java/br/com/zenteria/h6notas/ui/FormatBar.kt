/*
 * Lays out the editor's formatting toolbar. It has a horizontally scrolling strip of tools, then
 * undo, redo and close outside the strip, with a colour row above them while one of the two
 * pickers is open. Every button is a Tool that forwards its click either to EditorState or to the
 * caller's callbacks. Inline styles go through state.wrap with a marker string, while indent, move
 * and colours act on the block whose id is state.currentId. The open picker is kept in remembered
 * state local to the bar, so it resets when the bar leaves composition.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.FormatIndentDecrease
import androidx.compose.material.icons.automirrored.rounded.FormatIndentIncrease
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.FormatBold
import androidx.compose.material.icons.rounded.FormatColorFill
import androidx.compose.material.icons.rounded.FormatColorText
import androidx.compose.material.icons.rounded.FormatItalic
import androidx.compose.material.icons.rounded.FormatUnderlined
import androidx.compose.material.icons.rounded.Highlight
import androidx.compose.material.icons.rounded.KeyboardHide
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.StrikethroughS
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Barra de formatação do bloco em edição: marcadores inline, link, cor e fundo, recuo, mover,
 * desfazer/refazer e fechar. [onLink] abre o pedido de URL; [onClose] tira o foco.
 */
@Composable
internal fun FormatBar(state: EditorState, onLink: () -> Unit, onClose: () -> Unit) {
    val pal = P
    // Recuo e mover agem sobre o bloco em edição; sem bloco, não fazem nada.
    fun cur(action: (String) -> Unit) = { state.currentId?.let(action); Unit }
    // Cor do texto ou do fundo: o seletor aberto ("color"/"bg") mostra as bolinhas, a primeira tira a cor.
    val pick = remember { mutableStateOf<String?>(null) }
    // Returns a click handler rather than acting now. Tapping the open picker's button closes it,
    // and tapping the other button switches to it; with "color" open, tapping "bg" gives "bg".
    fun toggle(k: String) = { pick.value = if (pick.value == k) null else k }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).glass(22.dp, pal).padding(4.dp)) {
        // If no block matches currentId, the colour row is skipped, but pick stays set and the row
        // reappears once a block is current.
        pick.value?.let { k ->
            val b = state.blocks.find { it.id == state.currentId } ?: return@let
            // The picker key decides both which value the dots show (b.bg or b.color) and which
            // setter receives the chosen colour, always for the block's own id.
            ColorDots(if (k == "bg") b.bg else b.color, true) { c -> if (k == "bg") state.setBg(b.id, c) else state.setColor(b.id, c) }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the scrolling strip only the width left after the three fixed tools
            // are measured.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                // Each inline style passes its own marker to state.wrap: "**", "*", "~~", "__",
                // "==" or "`".
                Tool(Icons.Rounded.FormatBold, "Negrito") { state.wrap("**") }
                Tool(Icons.Rounded.FormatItalic, "Itálico") { state.wrap("*") }
                Tool(Icons.Rounded.StrikethroughS, "Riscado") { state.wrap("~~") }
                Tool(Icons.Rounded.FormatUnderlined, "Sublinhado") { state.wrap("__") }
                Tool(Icons.Rounded.Highlight, "Marca-texto") { state.wrap("==") }
                Tool(Icons.Rounded.Code, "Código") { state.wrap("`") }
                Tool(Icons.Rounded.Link, "Link", onLink)
                // toggle(...) runs during composition and returns the lambda used as onClick; it
                // does not change pick until tapped.
                Tool(Icons.Rounded.FormatColorText, "Cor do texto", toggle("color"))
                Tool(Icons.Rounded.FormatColorFill, "Cor de fundo", toggle("bg"))
                // cur wraps the action so it runs only when a current block id exists. The number
                // is the step passed on: +1 or -1 for indent, -1 or +1 for move.
                Tool(Icons.AutoMirrored.Rounded.FormatIndentIncrease, "Aumentar recuo", cur { state.indent(it, 1) })
                Tool(Icons.AutoMirrored.Rounded.FormatIndentDecrease, "Diminuir recuo", cur { state.indent(it, -1) })
                Tool(Icons.Rounded.ArrowUpward, "Mover para cima", cur { state.move(it, -1) })
                Tool(Icons.Rounded.ArrowDownward, "Mover para baixo", cur { state.move(it, 1) })
            }
            // Desfazer, refazer e fechar ficam sempre visíveis, fora da rolagem.
            Tool(Icons.AutoMirrored.Rounded.Undo, "Desfazer") { state.undo() }
            Tool(Icons.AutoMirrored.Rounded.Redo, "Refazer") { state.redoAction() }
            Tool(Icons.Rounded.KeyboardHide, "Fechar", onClose)
        }
    }
}

// Botão redondo da barra; a descrição serve de rótulo de acessibilidade.
@Composable
private fun Tool(icon: ImageVector, label: String, onClick: () -> Unit) {
    // bouncy comes after size, so the whole 40 dp box is the clickable, scaling area while the
    // icon is only 21 dp.
    Box(Modifier.size(40.dp).bouncy(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, label, Modifier.size(21.dp), P.text)
    }
}
