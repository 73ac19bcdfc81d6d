/*
 * Renders each home-screen widget under Robolectric for a freshly bound widget id and reads back
 * every visible string. It also ticks a checklist item through the widget's action and checks both
 * the store and the re-rendered count. The test seeds notes through Store, then for each widget
 * calls bind, then texts, which composes the widget off the main thread via off. It covers locked
 * notes, trashed notes and older notes.
 */
package br.com.zenteria.h6notas

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import br.com.zenteria.h6notas.data.Block
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.widget.BlockKey
import br.com.zenteria.h6notas.widget.ChecklistWidget
import br.com.zenteria.h6notas.widget.ChecklistWidgetReceiver
import br.com.zenteria.h6notas.widget.NoteKey
import br.com.zenteria.h6notas.widget.QuickWidget
import br.com.zenteria.h6notas.widget.QuickWidgetReceiver
import br.com.zenteria.h6notas.widget.RecentWidget
import br.com.zenteria.h6notas.widget.RecentWidgetReceiver
import br.com.zenteria.h6notas.widget.ToggleCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widgets, rendered for bound widget ids, and ticking a checklist item from one. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalGlanceApi::class)
class WidgetsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Pre-incremented in bind, so the first widget id is 1 and every bind in a test gets its own
     * id.
     */
    private var lastId = 0

    @get:Rule val fresh = FreshStart()

    /** Suspending work off the main thread, idling the main looper until it ends. */
    private fun <T> off(block: suspend () -> T): T {
        val run = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor { run.isCompleted }
        // The deferred has already completed here, so this returns at once, or rethrows whatever
        // the block threw.
        return runBlocking { run.await() }
    }

    private fun bind(receiver: Class<*>): GlanceId {
        // The provider's receiver class decides which widget the id belongs to, so bind must get
        // the receiver that matches the widget being rendered.
        shadowOf(AppWidgetManager.getInstance(ctx)).addBoundWidget(++lastId, AppWidgetProviderInfo().apply { provider = ComponentName(ctx, receiver) })
        return GlanceAppWidgetManager(ctx).getGlanceIdBy(lastId)
    }

    /** Every text the widget shows (list rows included), as a launcher would draw it. */
    private fun texts(widget: GlanceAppWidget, id: GlanceId): List<String> {
        // The fixed 300×420 dp size keeps the layout, and so the set of visible rows, the same on
        // every run.
        val rv = off { widget.compose(ctx, id, size = DpSize(300.dp, 420.dp)) }
        fun walk(v: View): List<String> = when {
            // AdapterView is itself a ViewGroup, so this branch must come before the ViewGroup
            // one; its rows come from the adapter, not from child views.
            v is AdapterView<*> && v.adapter != null -> (0 until v.adapter.count).flatMap { walk(v.adapter.getView(it, null, v)) }
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Lists (LazyColumn) are only filled under an AppWidgetHostView, as on a launcher.
        return walk(rv.apply(ctx, AppWidgetHostView(ctx)))
    }

    private fun note(vararg blocks: Block) = Store.createNote(content = NoteContent(blocks = blocks.toList())).also { Thread.sleep(3) }

    /**
     * Nine notes are created and Lixo is trashed, which leaves the 8 counted by the quick widget.
     */
    @Test fun widgetsShowNotesAndTickChecklist() {
        note(Block.of("h1", "Antiga"))
        val feijao = Block.of("check", "Feijão")
        val mercado = note(Block.of("h1", "Mercado"), Block.of("check", "Arroz", true), feijao)
        (2..6).forEach { note(Block.of("h1", "Nota $it"), Block.of("p", "texto $it")) }
        val diario = note(Block.of("h1", "Diário"), Block.of("check", "Segredo"))
        Store.update(diario.id) { it.copy(locked = true) }
        Store.trash(note(Block.of("h1", "Lixo")).id)

        val recent = texts(RecentWidget(), bind(RecentWidgetReceiver::class.java))
        // Diário is locked, so it is expected to show its title with the locked label and never
        // its checklist text.
        assertTrue(recent.toString(), recent.containsAll(listOf("Diário", "🔒 Bloqueada") + (2..6).map { "Nota $it" }))
        // Mercado and Antiga are the two oldest live notes, so the recent list, which holds the
        // five newer notes plus Diário, must leave both out.
        assertTrue(recent.toString(), listOf("Antiga", "Mercado", "Lixo").none { it in recent } && recent.none { "Segredo" in it })
        assertTrue(texts(QuickWidget(), bind(QuickWidgetReceiver::class.java)).contains("8 notas"))

        val checkId = bind(ChecklistWidgetReceiver::class.java)
        val check = texts(ChecklistWidget(), checkId)
        // Mercado has one ticked item (Arroz) out of two, which gives "1 de 2". Diário's item must
        // not appear because that note is locked.
        assertTrue(check.toString(), check.containsAll(listOf("Mercado", "1 de 2 concluídas", "Arroz", "Feijão")) && "Segredo" !in check)
        off { ToggleCheck().onAction(ctx, checkId, actionParametersOf(NoteKey to mercado.id, BlockKey to feijao.id)) }
        assertEquals(true, Store.notes[mercado.id]!!.content.blocks.single { it.id == feijao.id }.k)
        // After Feijão is ticked, both items are done, so a fresh render of the same widget id
        // shows "2 de 2".
        assertTrue(texts(ChecklistWidget(), checkId).contains("2 de 2 concluídas"))
    }
}
