/*
 * Runs Store's sync against the test server with real accounts. Edits and a purge are pushed and
 * then pulled back into an emptied store of the same account. An older local edit meets a newer
 * server copy and leaves a conflict copy. Edits made offline are held until the network callback
 * reports the network again. There is no UI: waitFor drives the main looper while the HTTP calls
 * run on other threads.
 */
package br.com.zenteria.h6notas

import android.net.ConnectivityManager
import android.os.Looper
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.SyncState
import br.com.zenteria.h6notas.data.User
import br.com.zenteria.h6notas.data.json
import br.com.zenteria.h6notas.data.now
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Sync against the stand-in: push/pull, a fresh store of the same account, conflict copy, offline and back. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val fresh = FreshStart()

    private val pass = "segredo123"

    /** auth/register or auth/login on the stand-in (the call carries no app session). */
    private fun auth(route: String, email: String): Pair<String, User> = runBlocking {
        // The store's current token is set aside and put back in finally, so registering or
        // logging in another session never replaces the store's own.
        val t = Api.token; Api.token = null
        val r = try {
            // The same body is sent to both routes, carrying email as well as login.
            Api.post(route, buildJsonObject { put("name", "Ana"); put("email", email); put("login", email); put("password", pass) })
        } finally { Api.token = t }
        // Returns the new token and the decoded User, which the caller passes to Store.setSession.
        r["token"]!!.jsonPrimitive.content to json.decodeFromJsonElement(User.serializer(), r["user"]!!)
    }

    /** Logs the store into a new account; returns its e-mail. */
    private fun newSession(): String {
        val email = "ana-${UUID.randomUUID()}@exemplo.com"
        val (token, user) = auth("auth/register", email)
        Store.setSession(token, user)
        // The account is new, so reaching OK means the first sync has completed.
        waitFor { Store.syncState == SyncState.OK }
        return email
    }

    /**
     * Unlike the UI tests, there is no lastSync check; any state with nothing pending and OK
     * passes.
     */
    private fun synced() = waitFor { Store.getPendingCount() == 0 && Store.syncState == SyncState.OK }

    private fun md(s: String) = NoteContent.fromMarkdown(s)

    @Test fun editsSyncAndComeBackOnAFreshStoreOfTheSameAccount() {
        val email = newSession()
        val f = Store.createFolder("Casa")!!
        val n = Store.createNote(f.id, md("Compras\npão"))
        val gone = Store.createNote(content = md("Descartável"))
        synced()
        Store.update(n.id) { it.copy(content = md("Compras\npão\nleite")) }
        Store.purge(gone.id)
        // Right after the local changes and before a sync runs, the state is PENDING.
        assertEquals(SyncState.PENDING, Store.syncState)
        synced()
        assertFalse(gone.id in Store.notes) // tombstone dropped once the server took it

        // Logging out with wipe empties the store, and the saved file becomes an empty JSON array.
        Store.logout(wipe = true)
        val file = File(Store.app.filesDir, "notes.json")
        // Waiting for the empty file matters: freshStart reloads from disk, so an unwritten file
        // would bring the old notes back.
        waitFor { file.readText() == "[]" }
        freshStart()
        assertTrue(Store.notes.isEmpty())
        val (token, user) = auth("auth/login", email)
        Store.setSession(token, user)
        // Only after logging in again do the note and its folder return, pulled from the server.
        waitFor { Store.notes[n.id] != null && Store.syncState == SyncState.OK }
        val back = Store.notes[n.id]!!
        assertEquals("Compras", back.title); assertTrue("leite" in back.plain); assertFalse(back.dirty)
        assertEquals(f.id, back.folderId); assertEquals("Casa", Store.folders[f.id]?.name)
        assertFalse(gone.id in Store.notes)
        // Re-downloading unchanged notes must not create any conflict copies.
        assertTrue(Store.notes.values.none { "(conflito)" in it.title })
    }

    @Test fun anOlderLocalEditOfANoteChangedElsewhereKeepsAConflictCopy() {
        val email = newSession()
        val n = Store.createNote(content = md("Plano\nversão do celular"))
        synced()
        // another device of the same account saves a newer version
        val (tokenB, _) = auth("auth/login", email)
        val other = md("Plano\nversão do tablet")
        val mine = Api.token; Api.token = tokenB
        try {
            runBlocking {
                Api.post("sync", buildJsonObject {
                    put("cursor", 0)
                    put("notes", JsonArray(listOf(buildJsonObject {
                        put("id", n.id); put("title", "Plano"); put("plain", other.plain)
                        put("content", json.encodeToString(NoteContent.serializer(), other))
                        // The server copy is stamped one minute ahead of now, so the local edit
                        // that follows is older.
                        put("created_at", n.createdAt); put("updated_at", now() + 60_000)
                    })))
                })
            }
        } finally { Api.token = mine }

        // This local edit is older than the server's version, which sets up the conflict.
        Store.update(n.id) { it.copy(content = md("Plano\nversão editada aqui")) }
        waitFor { Store.notes.values.any { it.title == "Plano (conflito)" } }
        synced()
        // The server's newer text keeps the note's original id, while the local text survives in a
        // copy titled "(conflito)".
        assertTrue("tablet" in Store.notes[n.id]!!.plain)
        val copy = Store.notes.values.single { it.title == "Plano (conflito)" }
        assertTrue("editada aqui" in copy.plain)
        assertEquals("Nota editada em dois lugares — guardamos uma cópia “(conflito)”.", Store.toast?.text)
    }

    @Test fun offlineEditsWaitAndSyncWhenTheNetworkReturns() {
        newSession()
        val cm = shadowOf(Store.app.getSystemService(ConnectivityManager::class.java))
        // Only Store's own callbacks, picked by class simple name, are driven; at least one must
        // be registered.
        val callbacks = cm.networkCallbacks.filter { it.javaClass.simpleName == "StoreNetworkCallback" }
        assertTrue(callbacks.isNotEmpty())
        val net = ShadowNetwork.newInstance(1)
        // Reporting the network as lost to Store's callbacks flips Store.online without touching
        // the real connection.
        callbacks.forEach { it.onLost(net) }
        waitFor { !Store.online }
        val n = Store.createNote(content = md("Sem rede"))
        assertEquals(SyncState.OFFLINE, Store.syncState)
        // Three seconds of main-looper time pass while offline, and the note stays dirty with the
        // state still OFFLINE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(Store.notes[n.id]!!.dirty); assertEquals(SyncState.OFFLINE, Store.syncState)

        // onAvailable brings the store back online; the pending note syncs and the reconnection
        // toast is shown.
        callbacks.forEach { it.onAvailable(net) }
        waitFor { Store.notes[n.id]?.dirty == false && Store.syncState == SyncState.OK }
        assertEquals("Conexão restabelecida — sincronizando…", Store.toast?.text)
    }
}
