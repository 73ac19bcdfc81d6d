package br.com.zenteria.h6notas

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.now
import br.com.zenteria.h6notas.ui.Nav
import br.com.zenteria.h6notas.ui.Screen
import br.com.zenteria.h6notas.ui.Sheet
import br.com.zenteria.h6notas.ui.Tab
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Text shared into the app and the h6notas:// deep links, as MainActivity.handle receives them. */
@RunWith(RobolectricTestRunner::class)
class IntentsTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so its setup runs before anything else.
     */
    @get:Rule(order = 0) val fresh = FreshStart()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private fun top() = Nav.stack.lastOrNull()
    /**
     * Fails the test if the top screen is not a note (cast error) or if that note id is missing
     * from Store (the !!).
     */
    private fun openNote() = Store.notes[(top() as Screen.Note).id]!!

    @Test fun sharedTextBecomesANoteWithItsReminderOpenInTheEditor() {
        val send = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Reunião de equipe")
            .putExtra(Intent.EXTRA_TEXT, "Levar o relatório amanhã às 14h")
        // use closes the scenario when the block ends, even if an assertion fails.
        ActivityScenario.launch<MainActivity>(send).use {
            rule.waitUntil(5_000) { top() is Screen.Note }
            val n = openNote()
            assertEquals("Reunião de equipe", n.title)
            // The expected reminder is tomorrow at 14:00:00.000 local time. The seconds and
            // milliseconds are zeroed because reminderAt is compared for exact equality, so for a
            // share made on the 10th it must be the 11th at exactly 14:00.
            val tomorrow14 = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 14); set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            assertEquals(tomorrow14, n.reminderAt)
            rule.waitUntil(5_000) {
                rule.onAllNodesWithText("Levar o relatório amanhã às 14h", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test fun deepLinksDoWhatTheirNamesSay() {
        fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // setup() takes the activity through create, start and resume with the "new" link as its
        // launch intent, so the launch path is tested, not onNewIntent.
        val app = Robolectric.buildActivity(MainActivity::class.java, view("h6notas://new?text=Ideia%20r%C3%A1pida")).setup()
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        // Each later link goes through newIntent, like a link opened while the app is running.
        fun go(link: String) { app.newIntent(view(link)); idle() }
        idle()
        // new: a local session is started and the note opens with the text
        assertTrue(Store.hasSession)
        assertEquals(1, Nav.stack.size)
        val idea = openNote()
        assertEquals("Ideia rápida", idea.title)

        // The sheet is cleared after each check so the next assertion sees only the sheet the new
        // link opened.
        go("h6notas://search"); assertEquals(Sheet.Search, Nav.sheet); Nav.sheet = null
        go("h6notas://quick"); assertEquals(Sheet.Quick, Nav.sheet); Nav.sheet = null

        go("h6notas://check")
        // Still one screen: the checklist note takes the place of the idea note instead of
        // stacking on it.
        assertEquals(1, Nav.stack.size)
        assertTrue(openNote().content.blocks.any { it.t == "check" })

        go("h6notas://daily")
        val daily = openNote()
        assertEquals(PtDate.long(now(), true), daily.title)
        assertEquals("Diário", Store.folders[daily.folderId]?.name)
        go("h6notas://daily") // the same day reuses its note and folder
        assertEquals(daily.id, openNote().id)
        assertEquals(1, Store.folders.values.count { it.name == "Diário" })

        go("h6notas://note/${idea.id}")
        assertEquals(listOf(Screen.Note(idea.id)), Nav.stack.toList())
        val count = Store.notes.size
        // The stack and the note count must both be unchanged after the unknown id.
        go("h6notas://note/nao-existe") // unknown ids never create or open anything
        assertEquals(listOf(Screen.Note(idea.id)), Nav.stack.toList())
        assertEquals(count, Store.notes.size)

        // Starting on another tab makes the switch to HOME visible.
        Nav.tab = Tab.FOLDERS
        go("h6notas://notifications")
        assertEquals(Tab.HOME, Nav.tab)
        assertEquals(listOf<Screen>(Screen.Notifications), Nav.stack.toList())
    }
}
