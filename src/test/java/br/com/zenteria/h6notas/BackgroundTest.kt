/*
 * Robolectric tests for work that runs outside the UI. They cover the SyncWorker pass that turns
 * new server notifications into a social banner and moves a stored cursor, and reminder alarms
 * taken from a note's reminderAt, rebuilt by the boot broadcast and shown as a notification that
 * opens the note. Each test starts under the FreshStart rule and registers throwaway accounts
 * through Api. It then inspects the shadowed AlarmManager and NotificationManager. Store works on
 * the main looper, so the helpers poll with waitFor instead of blocking it.
 */
package br.com.zenteria.h6notas

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Block
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.Prefs
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.User
import br.com.zenteria.h6notas.data.json
import br.com.zenteria.h6notas.data.now
import br.com.zenteria.h6notas.work.ReminderReceiver
import br.com.zenteria.h6notas.work.Reminders
import br.com.zenteria.h6notas.work.SyncWorker
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The periodic SyncWorker's social banners, reminder alarms and their notification, boot rescheduling. */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION") // ScheduledAlarm.operation
class BackgroundTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * These are getters, not stored values, so each access shadows the system service as it is at
     * that moment.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val am get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))

    @get:Rule val fresh = FreshStart()
    /**
     * Notification permission is granted before each test so the runtime permission check does not
     * hold back posted notifications.
     */
    @Before fun setUp() = shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** A new account on the stand-in (no session token is sent). */
    private fun register(name: String): Pair<String, User> = runBlocking {
        val r = Api.post("auth/register", buildJsonObject {
            put("name", name); put("email", "$name-${UUID.randomUUID()}@exemplo.com"); put("password", "segredo123")
        })
        r["token"]!!.jsonPrimitive.content to json.decodeFromJsonElement(User.serializer(), r["user"]!!)
    }

    /** [token]'s account invites [who]; the app's own token is put back afterwards. */
    private fun invite(token: String, who: User) {
        val own = Api.token
        Api.token = token
        // The token is restored in finally, even when the request throws, so a failed invite
        // cannot leave the app signed in as the inviter.
        try { runBlocking { Api.post("friends/invite", buildJsonObject { put("who", who.email) }) } } finally { Api.token = own }
    }

    /** Runs SyncWorker as WorkManager would, idling the main looper (Store works on Main) until it ends. */
    private fun runWorker() {
        val worker = TestListenableWorkerBuilder<SyncWorker>(ctx).build()
        // doWork runs on an IO coroutine so the test thread stays free for waitFor. await then
        // rethrows any failure from the worker.
        val run = CoroutineScope(Dispatchers.IO).async { worker.doWork() }
        waitFor { run.isCompleted }
        runBlocking { run.await() }
    }

    /**
     * Matches alarms by the "id" extra saved in each PendingIntent; returns null when no alarm
     * carries that note id.
     */
    private fun alarmFor(id: String) = am.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.getStringExtra("id") == id }

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test fun newFriendInviteBecomesSocialBanner() {
        val (tokenAna, _) = register("ana"); val (tokenCaio, _) = register("caio"); val (tokenBia, bia) = register("bia")
        invite(tokenCaio, bia)
        Store.setSession(tokenBia, bia)
        // Caio's invite already exists before this first run, and no notification is expected, so
        // only later events get announced.
        runWorker() // first run: the backlog only sets the cursor
        assertTrue(nm.allNotifications.isEmpty())
        invite(tokenAna, bia)
        runWorker()
        // Exactly one banner: Ana's invite, not Caio's older one.
        val n = nm.allNotifications.single()
        assertEquals(Reminders.CH_SOCIAL, n.channelId)
        assertEquals("Novo convite de amizade", n.title())
        assertEquals("h6notas://notifications", shadowOf(n.contentIntent).savedIntent.dataString)
    }

    @Test fun workerCursorOnlyMovesForward() {
        runWorker() // without a session nothing is asked
        assertEquals(0, Prefs(ctx).lastNotif)
        val (tokenDavi, _) = register("davi"); val (tokenEva, eva) = register("eva")
        invite(tokenDavi, eva)
        Store.setSession(tokenEva, eva)
        // The cursor is set far ahead of the new invite. After the run it must not move back and
        // no banner may appear, yet the unread count still picks up the one invite.
        Prefs(ctx).lastNotif = 1_000_000_000
        runWorker()
        assertEquals(1_000_000_000, Prefs(ctx).lastNotif)
        assertTrue(nm.allNotifications.isEmpty())
        assertEquals(1, Store.unread)
    }

    @Test fun reminderAlarmSurvivesRebootAndOpensTheNote() {
        val note = Store.createNote(content = NoteContent(blocks = listOf(Block.of("h1", "Dentista"))))
        // Two minutes ahead, so the alarm is still in the future when it is scheduled.
        val at = now() + 120_000
        Store.update(note.id) { it.copy(reminderAt = at) }
        val set = am.scheduledAlarms.single()
        assertEquals(at, set.triggerAtMs)
        // Reboot: the system drops the alarm, the process starts cold, the boot broadcast arrives.
        waitFor { ctx.filesDir.resolve("notes.json").let { it.exists() && note.id in it.readText() } }
        // Cancelling with the stored operation removes the alarm. The boot broadcast must then
        // recreate it with the same trigger time.
        ctx.getSystemService(AlarmManager::class.java)!!.cancel(set.operation!!)
        freshStart()
        ReminderReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        val again = alarmFor(note.id)!!
        assertEquals(at, again.triggerAtMs)
        am.fireAlarm(again)
        waitFor { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals(Reminders.CH_REMINDERS, n.channelId)
        assertEquals("⏰ Dentista", n.title())
        val tap = shadowOf(n.contentIntent).savedIntent
        // The tap target is MainActivity with a note deep link built from the note id.
        assertEquals("h6notas://note/${note.id}", tap.dataString)
        assertEquals(MainActivity::class.java.name, tap.component?.className)
    }

    @Test fun reminderRules() {
        val at = now() + 120_000
        // Creates a titled note, then sets the reminder, and the lock if asked, in a separate
        // update.
        fun noteWithReminder(title: String, locked: Boolean = false) =
            Store.createNote(content = NoteContent(blocks = listOf(Block.of("h1", title)))).also {
                Store.update(it.id) { n -> n.copy(reminderAt = at, locked = locked) }
            }
        // A locked note's title stays out of the alarm and of the notification.
        val secret = noteWithReminder("Senha do banco", locked = true)
        am.fireAlarm(alarmFor(secret.id)!!)
        waitFor { nm.allNotifications.isNotEmpty() }
        assertEquals("⏰ Nota bloqueada", nm.allNotifications.single().title())
        // Clearing the reminder, or trashing the note, cancels its alarm.
        val cleared = noteWithReminder("Reunião")
        Store.update(cleared.id) { it.copy(reminderAt = null) }
        // The alarm must be gone as soon as reminderAt becomes null.
        assertNull(alarmFor(cleared.id))
        val trashed = noteWithReminder("Academia")
        Store.trash(trashed.id)
        assertNull(alarmFor(trashed.id))
    }
}
