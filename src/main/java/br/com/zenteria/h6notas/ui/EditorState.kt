/*
 * Keeps a note's blocks as an observable list, plus one text field value per block id in which the
 * text always follows a zero-width prefix, so positions in a field are one more than positions in
 * the block text. Keystrokes enter through onValue, which splits, pastes, applies typing
 * shortcuts, or turns a pasted URL into a link card; the other public methods change block
 * structure directly. Every change ends in changed(), which records an undo snapshot (at once if
 * structural, after a 900 ms pause otherwise) and delivers the content to onChange 450 ms after
 * the last change. Undo and redo restore whole block lists and rebuild the field values.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import br.com.zenteria.h6notas.data.Block
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.now

import java.util.Calendar

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Estado do editor de uma nota.
 *
 * Mantém os TextFieldValues em memória (id do bloco → valor).
 *
 * Todo bloco de texto vive prefixado por "\u200B" no estado do campo, para que o
 * BACKSPACE no início de um bloco seja um evento DETECTÁVEL (o prefixo some do texto).
 */
class EditorState(
    content: NoteContent,
    val readonly: Boolean,
    val onChange: (NoteContent) -> Unit,
) {
    /**
     * An empty note starts from the blocks of NoteContent.empty() instead of an empty list.
     */
    val blocks: SnapshotStateList<Block> = mutableStateListOf<Block>().apply {
        addAll(content.blocks.ifEmpty { NoteContent.empty().blocks })
    }
    /**
     * Entries are keyed by block id and are not deleted when a block is removed; value() falls
     * back when an entry is missing.
     */
    val values: SnapshotStateMap<String, TextFieldValue> = mutableStateMapOf<String, TextFieldValue>()
    val focusers = mutableMapOf<String, FocusRequester>()

    /**
     * Block that wrap and insertLink act on; both do nothing while it is null.
     */
    var currentId by mutableStateOf<String?>(null)
    /**
     * The requested block and caret position, in block-text coordinates and unclamped, as passed
     * to focus.
     */
    var focusTarget by mutableStateOf<Pair<String, Int>?>(null)
    /**
     * Id of the block whose text currently looks like a slash command; applySlash clears it.
     */
    var slashFor by mutableStateOf<String?>(null)
    var hint by mutableStateOf<Long?>(null)
    var hinted = false
    /** Ao concluir um item de checklist, ele desce para o fim do grupo. */
    var checkedToBottom = true

    /**
     * Restarted on every change, so only the last pending delivery to onChange runs.
     */
    private var commitJob: Job? = null
    private var snapJob: Job? = null
    /**
     * Starts with the initial blocks; undo never removes this first entry.
     */
    private val history = mutableListOf<List<Block>>(blocks.toList())
    private val redo = mutableListOf<List<Block>>()

    init {
        blocks.forEach { b ->
            values[b.id] = TextFieldValue("\u200B" + b.text, TextRange(1))
        }
    }

    fun idx(id: String) = blocks.indexOfFirst { it.id == id }
    /**
     * The fallback puts the caret at the end of the text.
     */
    fun value(b: Block): TextFieldValue =
        values[b.id] ?: TextFieldValue("\u200B" + b.text, TextRange(1 + b.text.length))
    fun content() = NoteContent(blocks = blocks.toList())

    /**
     * Typing restarts a 900 ms timer, so a burst of keystrokes becomes a single undo step.
     */
    fun changed(structural: Boolean = false) {
        if (structural) push() else {
            snapJob?.cancel()
            snapJob = Store.scope.launch { delay(900); push() }
        }
        // O onChange só é chamado 450 ms depois da última alteração — nunca a cada tecla.
        commitJob?.cancel()
        commitJob = Store.scope.launch { delay(450); onChange(content()) }
    }

    /** Entrega o conteúdo já, sem esperar a pausa da digitação. */
    fun flush() {
        commitJob?.cancel()
        onChange(content())
    }

    /**
     * An unchanged list adds nothing. Beyond 120 snapshots the oldest is dropped, and any new
     * snapshot clears the redo stack.
     */
    private fun push() {
        val snap = blocks.toList()
        if (history.lastOrNull() == snap) return
        history.add(snap)
        if (history.size > 120) history.removeAt(0)
        redo.clear()
    }

    /**
     * If nothing changes in between, the delayed push scheduled by changed() finds this list equal
     * to the last snapshot and adds nothing, so redo is not cleared.
     */
    private fun restore(s: List<Block>) {
        blocks.clear(); blocks.addAll(s)
        s.forEach { b -> values[b.id] = TextFieldValue("\u200B" + b.text, TextRange(1 + b.text.length)) }
        changed()
    }

    /**
     * The first snapshot is never removed by undo, so at least one state always remains to
     * restore. Typing whose debounced snapshot is still pending is pushed first, so it is kept.
     */
    fun undo() { snapJob?.cancel(); push(); if (history.size > 1) { redo.add(history.removeAt(history.lastIndex)); restore(history.last()) } }
    /**
     * If pending typing produces a new snapshot here, push clears redo, leaving nothing to redo.
     */
    fun redoAction() { snapJob?.cancel(); push(); if (redo.isNotEmpty()) { val s = redo.removeAt(redo.lastIndex); history.add(s); restore(s) } }

    /**
     * The caret is clamped to the text; for text "abc", a pos of 99 gives field selection 4, the
     * end.
     */
    fun focus(id: String, pos: Int) {
        val b = blocks.find { it.id == id }
        if (b != null) values[id] = TextFieldValue("\u200B" + b.text, TextRange(1 + pos.coerceIn(0, b.text.length)))
        focusTarget = id to pos
    }

    /**
     * Without resetValue the field keeps its current value and selection.
     */
    private fun set(i: Int, b: Block, resetValue: Boolean = false, caret: Int? = null) {
        blocks[i] = b
        if (resetValue) values[b.id] = TextFieldValue(
            "\u200B" + b.text, TextRange(1 + (caret ?: b.text.length).coerceIn(0, b.text.length))
        )
    }

    // digitação ──────────────────────────────────────────────────────────────
    fun onValue(id: String, v: TextFieldValue) {
        val i = idx(id); if (i < 0) return
        val b = blocks[i]
        // A missing prefix means the user deleted the invisible character, i.e. pressed backspace
        // at the start.
        if (!v.text.startsWith("\u200B")) { backspaceAtStart(id); return }
        var text = v.text.removePrefix("\u200B")
        // "ab\ncd" splits into "ab" and "cd"; "a\nb\nc" goes to pasteMulti. Code blocks keep their
        // newlines.
        val nl = text.indexOf('\n')
        // Uma única quebra de linha divide o bloco; mais de uma é tratada como colagem.
        if (nl >= 0 && b.t != "code") {
            if (text.count { it == '\n' } <= 1) {
                val before = text.substring(0, nl)
                val after = text.substring(nl + 1)
                if (!after.contains('\n')) { split(id, before, after); return }
            }
            pasteMulti(i, text); return
        }
        // O prefixo invisível não pode ser "engolido": clamp da seleção ≥ 1.
        val fixed = v.copy(selection = TextRange(maxOf(1, v.selection.start), maxOf(1, v.selection.end)))
        values[id] = fixed
        set(i, b.copy(text = text))
        // Shortcuts are checked only after the new text is stored.
        if (b.t != "code" && shortcut(i, text)) return
        // The block must have been empty before this edit, so only a URL inserted in one step
        // becomes a card; typing one character at a time never matches.
        if (b.t == "p" && text.isNotEmpty() && text.trim().matches(Regex("^https?://\\S+$")) && b.text.isEmpty()) {
            set(i, Block(id = b.id, t = "link", text = "", url = text.trim()))
            afterSpecial(b.id)
            Store.show("Link transformado em cartão ✨")
            changed(true); return
        }
        // For example, "/h1" marks this block; once its text stops matching, only this block's
        // mark is cleared.
        slashFor = when {
            b.t != "code" && text.startsWith("/") && !text.contains(" ") && text.length <= 14 -> id
            slashFor == id -> null
            else -> slashFor
        }
        changed()
    }

    /**
     * If parsing yields no blocks, the edit is dropped: neither the block nor its field changes.
     */
    private fun pasteMulti(i: Int, text: String) {
        val parsed = NoteContent.fromMarkdown(text, false).blocks
        if (parsed.isEmpty()) return
        set(i, parsed[0].copy(id = blocks[i].id), true)
        parsed.drop(1).forEachIndexed { k, nb ->
            blocks.add(i + 1 + k, nb)
            values[nb.id] = TextFieldValue("\u200B" + nb.text, TextRange(("\u200B" + nb.text).length))
        }
        val last = parsed.last()
        focus(if (parsed.size == 1) blocks[i].id else last.id, Int.MAX_VALUE)
        changed(true)
    }

    // atalhos enquanto se digita ─────────────────────────────────────────────
    private fun shortcut(i: Int, x: String): Boolean {
        for ((p, t) in listOf("# " to "h1", "## " to "h2", "### " to "h3", "- " to "bullet",
            "* " to "bullet", "1. " to "num", "[] " to "check", "[ ] " to "check", "> " to "quote", "```" to "code")) {
            if (x == p) { set(i, blocks[i].copy(t = t, text = "", k = if (t == "check") false else null), true, 0); changed(true); return true }
        }
        // Pads with a trailing paragraph if the divider ends up last.
        if (x == "---") {
            val id = blocks[i].id; set(i, Block(id = id, t = "divider")); afterSpecial(id); changed(true); return true
        }
        return false
    }

    // blocos ─────────────────────────────────────────────────────────────────
    fun split(id: String, left: String, right: String) {
        val i = idx(id); val b = blocks[i]
        if (left.isBlank() && right.isEmpty() && (Block.LIST_TYPES.contains(b.t) || b.t == "quote" || b.t == "callout")) {
            if (b.indent > 0) indent(id, -1) else setType(id, "p")
            return
        }
        set(i, b.copy(text = left), true)
        val type = if (Block.LIST_TYPES.contains(b.t)) b.t else "p"
        val nb = Block.of(type, right, false, if (type == "p") null else b.i)
        blocks.add(i + 1, nb)
        values[nb.id] = TextFieldValue("\u200B" + right, TextRange(1))
        focus(nb.id, 0); changed(true)
    }

    /** BACKSPACE no início de um bloco — o prefixo invisível já não está no texto. */
    fun backspaceAtStart(id: String) {
        val i = idx(id); val b = blocks[i]
        values[id] = TextFieldValue("\u200B" + b.text, TextRange(1))
        if (b.indent > 0) { indent(id, -1); return }
        if (b.t != "p") { if (i == 0 && b.t == "h1") return; setType(id, "p"); return }
        if (i == 0) return
        val prev = blocks[i - 1]
        // A non-text neighbour cannot be merged, so the empty current block is deleted; otherwise
        // the neighbour is.
        if (!prev.isText) {
            if (b.text.isEmpty()) { blocks.removeAt(i); currentId = null } else blocks.removeAt(i - 1)
            changed(true); return
        }
        // Merging "ab" with "cd" gives "abcd", with the caret at 2, i.e. field selection 3.
        val caret = prev.text.length
        set(i - 1, prev.copy(text = prev.text + b.text), true, caret)
        blocks.removeAt(i)
        focus(prev.id, caret); changed(true)
    }

    /**
     * Choosing the current type toggles back to paragraph. A check keeps its state or starts
     * unchecked, and indent survives only for list types and paragraphs.
     */
    fun setType(id: String, t: String) {
        val i = idx(id); if (i < 0) return
        if (t in setOf("table", "link", "divider")) { insertSpecial(t, id); return }
        val b = blocks[i]
        val nt = if (b.t == t && t != "p") "p" else t
        set(i, b.copy(t = nt, k = if (nt == "check") (b.k ?: false) else null,
            i = if (nt in Block.LIST_TYPES || nt == "p") b.i else null))
        // Subtracting 1 converts the field caret to a text position; a missing value gives 0.
        focus(id, (values[id]?.selection?.start ?: 1) - 1)
        changed(true)
    }

    /**
     * A blank text block is replaced in place; otherwise the new block goes right after it.
     */
    fun insertSpecial(t: String, at: String, url: String = "", label: String = "") {
        val i = idx(at); if (i < 0) return
        val nb = when (t) {
            "table" -> Block(t = "table", rows = listOf(listOf("", "", ""), listOf("", "", ""), listOf("", "", "")), header = true)
            "link" -> Block(t = "link", text = label, url = url)
            else -> Block(t = "divider")
        }
        if (blocks[i].isText && blocks[i].text.isBlank()) blocks[i] = nb
        else blocks.add(i + 1, nb)
        afterSpecial(nb.id)
        changed(true)
    }

    /** Sempre deve sobrar um bloco editável para continuar escrevendo. */
    private fun afterSpecial(id: String) {
        if (idx(id) == blocks.lastIndex) {
            val p = Block.of("p"); blocks.add(p)
            values[p.id] = TextFieldValue("\u200B", TextRange(1))
            focus(p.id, 0)
        }
    }

    /**
     * Indent is clamped to 0..4 and stored as null at 0. At 4, indenting again changes nothing and
     * records no change.
     */
    fun indent(id: String, d: Int) {
        val i = idx(id); if (i < 0) return
        if (blocks[i].t in setOf("h1", "h2", "h3", "table", "link", "divider", "code")) return
        val n = (blocks[i].indent + d).coerceIn(0, 4)
        if (n == blocks[i].indent) return
        set(i, blocks[i].copy(i = if (n == 0) null else n))
        changed(true)
    }

    /**
     * Shows the completion message only when there are at least two check items and all are
     * checked.
     */
    fun toggleCheck(id: String) {
        val i = idx(id); if (i < 0 || readonly) return
        val nb = blocks[i].copy(k = !(blocks[i].k ?: false))
        blocks[i] = nb
        changed(true)
        val items = blocks.filter { it.t == "check" }
        if (nb.k == true && items.size > 1 && items.all { it.k == true }) Store.show("Checklist concluída! 🎉")
        // Ao MARCAR como feito, o item desce para o fim da sequência de itens de
        // checklist que vem logo abaixo dele (no mesmo nível ou mais fundo).
        // DESMARCAR não mexe. Espera um instante para a marcação ser vista antes de se mover.
        if (nb.k == true && checkedToBottom) Store.scope.launch {
            delay(650)
            val at = idx(id); if (at < 0 || blocks[at].k != true) return@launch
            val b = blocks[at]
            var end = at + 1
            if (end < blocks.size && blocks[end].indent > b.indent) return@launch
            while (end < blocks.size && blocks[end].t == "check" && blocks[end].indent >= b.indent) end++
            val dest = end - 1
            if (dest == at) return@launch
            blocks.removeAt(at); blocks.add(dest, b); changed(true)
        }
    }

    fun remove(id: String) {
        val i = idx(id); if (i < 0) return
        // The only block is replaced by an empty paragraph, so the list never becomes empty.
        if (blocks.size == 1) { blocks[0] = Block.of("p"); values[blocks[0].id] = TextFieldValue("\u200B", TextRange(1)) }
        else blocks.removeAt(i)
        changed(true)
    }

    fun move(id: String, d: Int) {
        // Swaps with the block d places away; out-of-range targets are ignored.
        val i = idx(id); val j = i + d; if (i < 0 || j < 0 || j >= blocks.size) return
        val t = blocks[i]; blocks[i] = blocks[j]; blocks[j] = t
        changed(true)
    }

    fun setColor(id: String, c: String?) { val i = idx(id); if (i >= 0) { set(i, blocks[i].copy(color = c)); changed(true) } }
    fun setBg(id: String, c: String?) { val i = idx(id); if (i >= 0) { set(i, blocks[i].copy(bg = c)); changed(true) } }

    // barra "/" ──────────────────────────────────────────────────────────────
    fun applySlash(id: String, t: String) {
        val i = idx(id); if (i < 0) return
        slashFor = null
        when (t) {
            "@date" -> {
                // Calendar's DAY_OF_WEEK starts at 1 for Sunday, hence the -1 index into the
                // weekday names.
                val cal = Calendar.getInstance()
                val txt = PtDate.weekdays[cal.get(Calendar.DAY_OF_WEEK) - 1] + ", " + PtDate.long(now(), true)
                set(i, blocks[i].copy(text = txt), true); focus(id, txt.length); changed()
            }
            "@time" -> { val txt = PtDate.time(now()); set(i, blocks[i].copy(text = txt), true); focus(id, txt.length); changed() }
            else -> { set(i, blocks[i].copy(text = ""), true, 0); setType(id, t) }
        }
    }

    // envolver a seleção com um marcador (ou tirar o marcador, se já estiver) ─
    fun wrap(marker: String) {
        val id = currentId ?: return
        val i = idx(id); if (i < 0) return
        val v = values[id] ?: return
        val a = (v.selection.min - 1).coerceAtLeast(0)
        val e = (v.selection.max - 1).coerceAtLeast(0)
        val x = blocks[i].text
        val sel = x.substring(a.coerceAtMost(x.length), e.coerceAtMost(x.length))
        val inner = if (sel.length > marker.length * 2 && sel.startsWith(marker) && sel.endsWith(marker))
            sel.removePrefix(marker).removeSuffix(marker) else marker + sel + marker
        val txt = x.substring(0, a.coerceAtMost(x.length)) + inner + x.substring(e.coerceAtMost(x.length))
        set(i, blocks[i].copy(text = txt))
        values[id] = TextFieldValue(
            "\u200B" + txt,
            if (sel.isEmpty()) TextRange(1 + a + marker.length)
            else TextRange(1 + a, 1 + a + inner.length)
        )
        changed()
    }

    /** Transforma a seleção em link Markdown; sem seleção, a própria URL vira o rótulo. */
    fun insertLink(url: String) {
        val u = if (url.startsWith("http")) url else "https://$url"
        val id = currentId ?: return; val i = idx(id); if (i < 0) return
        val v = values[id] ?: return
        val a = (v.selection.min - 1).coerceAtLeast(0)
        val e = (v.selection.max - 1).coerceAtLeast(0)
        val x = blocks[i].text
        val sel = x.substring(a.coerceAtMost(x.length), e.coerceAtMost(x.length))
        val label = sel.ifEmpty { u }
        val txt = x.substring(0, a.coerceAtMost(x.length)) + "[$label]($u)" + x.substring(e.coerceAtMost(x.length))
        set(i, blocks[i].copy(text = txt))
        values[id] = TextFieldValue("\u200B" + txt, TextRange(1 + txt.length))
        changed(true)
    }

    /** Rótulo de um item numerado: número nos níveis pares, letra nos ímpares. */
    fun number(b: Block): String {
        var n = 0
        var j = idx(b.id)
        while (j >= 0) {
            val x = blocks[j]
            if (x.t == "num" && x.indent == b.indent) n++
            else if (x.indent < b.indent || (x.indent == b.indent && x.t != "num") || x.t !in Block.LIST_TYPES) break
            j--
        }
        return if (b.indent % 2 == 1) "${('a' + ((n - 1) % 26))}." else "$n."
    }
}
