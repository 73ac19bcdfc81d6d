package br.com.zenteria.h6notas

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import br.com.zenteria.h6notas.data.Block
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.ui.EditorState
import br.com.zenteria.h6notas.ui.Nav
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The note editor: typing a new note in MainActivity, then EditorState's rules on an instance. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi")
class EditorTest {
    @get:Rule(order = 0) val fresh = FreshStart()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // Saves wait 450 ms and typing snapshots 900 ms on the main looper.
    private fun idle(ms: Long = 1000) { rule.waitForIdle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); rule.waitForIdle() }
    private fun tap(n: SemanticsNodeInteraction) { n.performClick(); idle() }
    private fun type(tag: String, s: String) { rule.onNodeWithTag(tag).performTextInput(s); idle() }
    private fun back() { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; idle() }

    @Test fun typingANewNoteSavesWhatWasTyped() {
        tap(rule.onNodeWithText("Usar sem conta"))
        tap(rule.onNodeWithContentDescription("Nova nota (segure para mais)"))
        val id = Store.editingId!!
        fun md() = Store.notes[id]!!.content.markdown
        type("block-0", "Mercado")
        assertEquals("Mercado", Store.notes[id]!!.title)
        tap(rule.onNodeWithContentDescription("Cor do texto").performScrollTo())
        tap(rule.onNodeWithContentDescription("Sem cor").onParent().onChildren()[1]) // violet
        assertEquals("violet", Store.notes[id]!!.content.blocks[0].color)
        type("block-1", "[] "); type("block-1", "leite\n"); type("block-2", "pão\n")
        type("block-3", "\n") // Enter on an empty item ends the list
        type("block-3", "1. "); type("block-3", "um\n"); type("block-4", "dois\n"); type("block-5", "\n")
        type("block-5", "/tab"); tap(rule.onNodeWithText("Tabela"))
        type("block-5-0-0", "Dia")
        tap(rule.onAllNodesWithContentDescription("Marcar")[0]) // leite, checked, moves below pão
        type("block-6", "amanhã às 10h")
        tap(rule.onNodeWithText("Criar"))
        val at = Store.notes[id]!!.reminderAt!!
        assertEquals(PtDate.parse("amanhã às 10h"), at)
        assertEquals(10, Calendar.getInstance().apply { timeInMillis = at }[Calendar.HOUR_OF_DAY])
        val typed = "# Mercado\n- [ ] pão\n- [x] leite\n1. um\n2. dois\n" +
            "| Dia |  |  |\n| --- | --- | --- |\n|  |  |  |\n|  |  |  |\namanhã às 10h"
        assertEquals(typed, md())
        tap(rule.onNodeWithContentDescription("Desfazer"))
        assertEquals("", Store.notes[id]!!.content.blocks[6].text)
        tap(rule.onNodeWithContentDescription("Refazer"))
        back()
        assertEquals(typed, md())
        tap(rule.onNodeWithContentDescription("Nova nota (segure para mais)"))
        val empty = Store.editingId!!
        back()
        assertNull(Store.notes[empty])
        assertTrue(Nav.stack.isEmpty() && Store.notes[id] != null)
    }

    private fun ed(vararg b: Block, onChange: (NoteContent) -> Unit = {}) = EditorState(NoteContent(blocks = b.toList()), false, onChange)
    /** What the field reports after typing: the whole text behind the hidden prefix. */
    private fun EditorState.put(i: Int, s: String) = onValue(blocks[i].id, TextFieldValue("\u200B$s", TextRange(1 + s.length)))
    /** Backspace at the start of block i: the field loses its prefix. */
    private fun EditorState.bs(i: Int) = onValue(blocks[i].id, TextFieldValue(blocks[i].text))
    private fun EditorState.dump() = blocks.joinToString(" | ") { it.t + (it.indent.takeIf { n -> n > 0 } ?: "") + (if (it.k == true) "x" else "") + ":" + it.text }

    @Test fun enterBackspaceShortcutsAndPaste() {
        val e = ed(Block.of("h1", "Título"), Block.of("p"))
        e.put(1, "- "); e.put(1, "a\n"); e.indent(e.blocks[2].id, 1)
        assertEquals("h1:Título | bullet:a | bullet1:", e.dump())
        assertEquals(e.blocks[2].id, e.focusTarget?.first)
        e.put(2, "\n"); assertEquals("bullet:", e.dump().substringAfterLast(" | ")) // empty item: outdent,
        e.put(2, "\n"); assertEquals("p:", e.dump().substringAfterLast(" | ")) // then leave the list
        e.put(0, "Tí\ntulo") // a heading continues as a paragraph
        assertEquals("h1:Tí | p:tulo | bullet:a | p:", e.dump())
        e.bs(1) // merges into the block above, caret at the joint
        assertEquals("h1:Título | bullet:a | p:", e.dump())
        assertEquals(e.blocks[0].id to 2, e.focusTarget)
        e.indent(e.blocks[1].id, 1)
        e.bs(1); assertEquals("bullet:a", e.dump().split(" | ")[1]) // outdents first,
        e.bs(1); assertEquals("p:a", e.dump().split(" | ")[1]) // then becomes a paragraph
        e.bs(0); assertEquals("h1:Título | p:a | p:", e.dump()) // the leading title stays
        e.put(2, "x# "); assertEquals("p:x# ", e.dump().substringAfterLast(" | ")) // only a whole marker converts
        e.put(2, "[ ] "); assertEquals(false, e.blocks[2].k)
        e.put(2, "---") // a divider at the end gets a paragraph after it
        assertEquals("h1:Título | p:a | divider: | p:", e.dump())
        e.put(3, "z"); e.bs(3) // text next to a divider removes the divider
        assertEquals("h1:Título | p:a | p:z", e.dump())
        e.put(2, "```"); e.put(2, "a\nb")
        assertEquals("h1:Título | p:a | code:a\nb", e.dump()) // code keeps its newlines
        e.put(1, "z\n- b\n[x] c") // 2+ newlines: a paste, parsed as Markdown
        assertEquals("h1:Título | p:z | bullet:b | checkx:c | code:a\nb", e.dump())
        assertEquals(e.blocks[3].id, e.focusTarget?.first)
        e.put(3, "/ta"); assertEquals(e.blocks[3].id, e.slashFor)
        e.put(3, "/ta x"); assertNull(e.slashFor)
    }

    @Test fun checkGoesToBottomIndentBoundsUndoRedo() {
        var saved: NoteContent? = null
        val e = ed(Block.of("check", "a"), Block.of("check", "b"), Block.of("check", "c", indent = 1), Block.of("check", "d"), Block.of("p", "z")) { saved = it }
        e.toggleCheck(e.blocks[0].id)
        assertEquals("checkx:a", e.dump().substringBefore(" | ")) // seen checked before it moves
        assertNull(saved)
        idle(1500)
        assertEquals("check:b | check1:c | check:d | checkx:a | p:z", e.dump())
        assertEquals(e.content(), saved)
        e.toggleCheck(e.blocks[0].id); idle() // b has a deeper child below: stays
        e.toggleCheck(e.blocks[3].id); idle() // unchecking never moves
        assertEquals("checkx:b | check1:c | check:d | check:a | p:z", e.dump())
        repeat(6) { e.indent(e.blocks[4].id, 1) }; assertEquals(4, e.blocks[4].i)
        repeat(5) { e.indent(e.blocks[4].id, -1) }; assertNull(e.blocks[4].i)
        val h = ed(Block.of("h1", "T")); h.indent(h.blocks[0].id, 1); assertNull(h.blocks[0].i)

        val u = ed(Block.of("h1", "T"), Block.of("p"))
        u.put(1, "- "); u.put(1, "x"); idle()
        u.undo(); assertEquals("h1:T | bullet:", u.dump())
        assertEquals("\u200B", u.values[u.blocks[1].id]!!.text)
        u.undo(); u.undo(); assertEquals("h1:T | p:", u.dump()) // the first state always stays
        u.redoAction(); u.redoAction(); assertEquals("h1:T | bullet:x", u.dump())
        u.undo(); idle(); u.indent(u.blocks[1].id, 1); u.redoAction() // a new edit drops redo
        assertEquals("h1:T | bullet1:", u.dump())
        u.put(1, "y"); u.undo() // typed before its snapshot was taken: undo steps back one, redo brings it back
        assertEquals("h1:T | bullet1:", u.dump())
        u.redoAction(); assertEquals("h1:T | bullet1:y", u.dump())
    }
}
