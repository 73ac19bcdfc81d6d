/*
 * Drives the home, folder, list, tag and search screens of MainActivity in local mode, checking
 * layout through on-screen bounds and state through Store and Nav. Each test starts with local(),
 * which enters local mode and may add Markdown notes. The tests then move through the UI with the
 * text-based helpers below, and change Store or Nav on the UI thread when a step would be slow to
 * reach by tapping. Each test waits for idle after every action before the next query.
 */
package br.com.zenteria.h6notas

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.toSize
import br.com.zenteria.h6notas.data.Note
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.now
import br.com.zenteria.h6notas.ui.Nav
import br.com.zenteria.h6notas.ui.Screen
import br.com.zenteria.h6notas.ui.Sheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home, folders, lists, tags and search, driven from MainActivity in local mode. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi")
class ScreensTest {
    @get:Rule(order = 0) val fresh = FreshStart()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * True when at least one node shows exactly this text.
     */
    private fun has(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    /**
     * When a text appears more than once, the last match in semantics order is the one acted on.
     */
    private fun node(t: String) = rule.onAllNodesWithText(t).onLast()
    private fun click(t: String) = tap(node(t))
    /**
     * The scroll is attempted but its failure ignored, since performScrollTo throws for nodes with
     * no scrollable ancestor.
     */
    private fun tap(n: SemanticsNodeInteraction) { runCatching { n.performScrollTo() }; n.performClick(); rule.waitForIdle() }
    /**
     * Long-press on the first match, which opens a note or folder menu sheet.
     */
    private fun hold(t: String) { rule.onAllNodesWithText(t).onFirst().performTouchInput { longClick() }; rule.waitForIdle() }
    // unclipped: kanban columns lie beyond the screen's right edge
    private fun bounds(t: String) = rule.onAllNodesWithText(t).onFirst().fetchSemanticsNode().let { Rect(it.positionInRoot, it.size.toSize()) }
    /**
     * onNode requires exactly one editable field on screen. The field is cleared first, so each
     * call replaces the whole text, as when retyping a search query.
     */
    private fun type(s: String) { rule.onNode(hasSetTextAction()).apply { performTextClearance(); performTextInput(s) }; rule.waitForIdle() }
    /**
     * Counts nodes whose text holds every given string. row("Sem pasta", "0") is 1 when the label
     * and its counter share one node.
     */
    private fun row(vararg ts: String) = rule.onAllNodes(ts.map { hasText(it) }.reduce { a, b -> a and b }).fetchSemanticsNodes().size
    /**
     * The first line of each Markdown string becomes the note title: "Banco\npagar boleto" is
     * later found as "Banco".
     */
    private fun local(vararg md: String): List<Note> {
        click("Usar sem conta")
        return md.map { Store.createNote(content = NoteContent.fromMarkdown(it)) }.also { rule.waitForIdle() }
    }

    @Test fun homeShowsGreetingSyncFoldersAndPinnedFirstInEachView() {
        val (a, b) = local("Banco\npagar boleto", "Mercado\nleite")
        // The pinned note comes from the samples that local mode creates.
        val welcome = Store.notes.values.first { it.pinned }
        assertTrue(has(PtDate.greeting) && has("Você") && has("Local") && has("Pessoal") && has("Ideias"))
        assertTrue(bounds("Fixadas").top < bounds(welcome.title).top && bounds(welcome.title).top < bounds("Recentes").top)
        assertTrue(bounds("Recentes").top < bounds(a.title).top)
        // Vertical gap between the two cards: the larger top minus the smaller bottom. With cards
        // at 100–160 and 172–232 it is 12. It goes negative when the cards sit side by side.
        val gap = { bounds(a.title).let { x -> bounds(b.title).let { y -> maxOf(x.top, y.top) - minOf(x.bottom, y.bottom) } } }
        assertTrue(gap() >= 10f) // cards: one per row, apart
        rule.runOnUiThread { Store.saveSettings { it.copy(view = "grid") } }; rule.waitForIdle()
        assertEquals(bounds(a.title).top, bounds(b.title).top) // squares: side by side
        rule.runOnUiThread { Store.saveSettings { it.copy(view = "list") } }; rule.waitForIdle()
        assertTrue(gap() < 3f) // rows of one card
        // Only a gets a status, so in kanban a moves to the "Fazendo" column while b stays in the
        // column to its left.
        rule.runOnUiThread { Store.update(a.id) { it.copy(status = "doing") }; Store.saveSettings { it.copy(view = "kanban") } }; rule.waitForIdle()
        assertTrue(has("Sem status") && has("Fazendo") && !has("Fixadas"))
        // a must start at most 10 px left of the "Fazendo" header.
        assertTrue(bounds(b.title).left < bounds("Fazendo").left && bounds(a.title).left in bounds("Fazendo").left - 10f..bounds("Fazendo").left)
        hold(b.title); assertEquals(Sheet.NoteMenu(b.id), Nav.sheet)
        rule.runOnUiThread { Nav.sheet = null }
        val f = Store.folders.values.first { it.name == "Pessoal" }
        hold("Pessoal"); assertEquals(Sheet.FolderMenu(f.id), Nav.sheet)
        rule.runOnUiThread { Nav.sheet = null }; rule.waitForIdle()
        tap(rule.onAllNodesWithText("Pessoal").onFirst())
        assertEquals(Screen.List("folder:${f.id}"), Nav.stack.last())
        assertTrue(has(welcome.title))
    }

    @Test fun foldersCreateNestFiveLevelsTrashAndRestore() {
        local()
        click("Ver todas")
        // The product is 1 only if each of the four label/count rows is found exactly once.
        assertEquals(1, row("Todas as notas", "1") * row("Fixadas e favoritas", "1") * row("Checklists", "1") * row("Sem pasta", "0"))
        click("Nova pasta")
        type("Viagens")
        tap(rule.onNode(hasSetTextAction()).onParent().onChildren()[2].onChildren()[12]) // "plane"
        tap(rule.onNodeWithContentDescription("Roxo").onParent().onChildren()[2]) // "orange"
        click("Criar pasta")
        val v = Store.folders.values.single { it.name == "Viagens" }
        assertEquals(listOf("plane", "orange", null), listOf(v.icon, v.color, v.parentId))
        hold("Viagens"); click("Nova subpasta"); type("Europa"); click("Criar pasta")
        val eu = Store.folders.values.single { it.name == "Europa" }
        assertEquals(listOf(v.id, "orange"), listOf(eu.parentId, eu.color))
        var p = eu.id
        // Nests "Nível 3" to "Nível 5" under Europa, which is level 2, so "Nível 5" sits at the
        // fifth level.
        for (i in 3..5) rule.runOnUiThread { p = Store.createFolder("Nível $i", p)!!.id }
        rule.runOnUiThread { Store.createNote(eu.id, NoteContent.fromMarkdown("Roteiro")) }
        // Expands the folder tree so the deepest folder can be long-pressed.
        repeat(4) { tap(rule.onAllNodesWithContentDescription("Abrir").onFirst()) }
        assertEquals(1, row("Viagens", "1"))
        hold("Nível 5"); click("Nova subpasta"); type("Nível 6"); click("Criar pasta")
        // A sixth level is refused with a message, and no folder is created.
        assertTrue(has("Limite de 5 níveis de pastas atingido."))
        assertTrue(Store.folders.values.none { it.name == "Nível 6" })

        hold("Viagens"); click("Mover para a lixeira"); click("Mover")
        val t = Store.folders[v.id]!!.deletedAt!!
        // Trashing cascades: Europa and every "Nível" folder get the very same deletedAt as
        // Viagens.
        assertTrue(Store.folders.values.filter { it.name.startsWith("N") || it.id == eu.id }.all { it.deletedAt == t })
        assertTrue(!has("Viagens") && row("Lixeira", "1") == 1)
        click("Lixeira")
        assertTrue(has("Pastas") && has("Roteiro"))
        hold("Viagens"); click("Restaurar pasta")
        assertTrue(Store.folders.values.all { it.deletedAt == null } && Store.notes.values.all { it.deletedAt == null })
    }

    @Test fun listsGroupByDateTagsCountAndSearchFinds() {
        val (bank, market) = local("Banco\npagar boleto", "Mercado\nleite #casa")
        // Backdating by three days moves Mercado from "Hoje" into "7 dias anteriores".
        rule.runOnUiThread { Store.notes[market.id] = Store.notes[market.id]!!.copy(updatedAt = now() - 3 * 86_400_000L) }
        click("Ver todas"); click("Todas as notas")
        val tops = listOf("Fixadas", "Hoje", bank.title, "7 dias anteriores", market.title).map { bounds(it).top }
        assertEquals(tops.sorted(), tops)
        rule.runOnUiThread {
            Nav.pop()
            // Banco's reminder is one hour ahead and Mercado's one hour past, so each lands in a
            // different section.
            Store.update(bank.id) { it.copy(reminderAt = now() + 3_600_000) }; Store.update(market.id) { it.copy(reminderAt = now() - 3_600_000) }
        }
        click("Lembretes") // soonest first, split into past and upcoming
        val rt = listOf("Passados", market.title, "Próximos", bank.title).map { bounds(it).top }
        assertEquals(rt.sorted(), rt)
        rule.runOnUiThread { Nav.pop() }; rule.waitForIdle()
        click("Tags")
        // Each tag must show a count of 1, which sums to 2.
        assertEquals(2, row("#casa", "1") + row("#boasvindas", "1"))
        click("#casa")
        assertEquals(Screen.List("tag:casa"), Nav.stack.last())
        assertTrue(has("Mercado") && !has("Banco"))
        // Goes back and opens the search sheet directly, without the UI.
        rule.runOnUiThread { Nav.pop(); Nav.sheet = Sheet.Search }; rule.waitForIdle()
        click("#boasvindas") // tag shortcut chip
        assertTrue(has(Store.notes.values.first { it.pinned }.title) && !has("Mercado"))
        type("boleto"); assertTrue(has("Banco") && !has("Mercado"))
        type("merc"); assertTrue(has("Mercado") && !has("Banco"))
        type("#casa"); assertTrue(has("Mercado"))
        type("xyz"); assertTrue(has("Nada encontrado."))
        // Opening a search result closes the sheet and pushes that note's screen.
        type("leite"); click("Mercado")
        assertNull(Nav.sheet)
        assertEquals(Screen.Note(market.id), Nav.stack.last())
    }
}
