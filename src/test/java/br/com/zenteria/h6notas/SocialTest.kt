/*
 * Drives MainActivity through its screens to check friend invites, note sharing and web
 * publishing, profile stats, the @ handle and avatar, settings with export, trash and account
 * deletion, and notifications with the news popup. Accounts are registered directly on the test
 * server through Api while the app holds no session. signIn then swaps the app's session and waits
 * for a sync that ended after the login. Server errors are produced by pointing Api.base at a path
 * the server does not know. Each step waits on what shows on screen or in the recorded toasts,
 * because a screen's coroutine can still be running after its call returns.
 */
package br.com.zenteria.h6notas

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.ApiException
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.SyncState
import br.com.zenteria.h6notas.data.User
import br.com.zenteria.h6notas.data.json
import br.com.zenteria.h6notas.data.now
import br.com.zenteria.h6notas.ui.Nav
import br.com.zenteria.h6notas.ui.Screen
import br.com.zenteria.h6notas.ui.Sheet
import br.com.zenteria.h6notas.ui.Tab
import br.com.zenteria.h6notas.ui.uploadAvatar
import java.io.File
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory

/** Friends and sharing, profile, settings, notifications and news popup, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi")
class SocialTest : AppUiTest() {
    /**
     * Long-clicks the first node showing t and waits for compose to go idle; in the tests below it
     * opens a note's menu, whose entries are then clicked.
     */
    private fun hold(t: String) { rule.onAllNodesWithText(t).onFirst().performTouchInput { longClick() }; rule.waitForIdle() }
    /** Taps the unlabeled button on the row of [t] (e.g. remove friend). */
    private fun clickRightOf(t: String) {
        // The last match is used, so when the text appears more than once the lowest node in the
        // semantics order decides the row.
        val r = rule.onAllNodesWithText(t).fetchSemanticsNodes().last().boundsInRoot
        val all = rule.onAllNodes(hasClickAction())
        // A node qualifies when its left edge is at or past the text's right edge and the text's
        // vertical centre falls within its top-to-bottom span, so it is a clickable node to the
        // right on the same row. If none qualifies, indexOfFirst gives -1 and the indexed access
        // fails the test.
        val i = all.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= r.right && r.center.y in it.boundsInRoot.top..it.boundsInRoot.bottom }
        all[i].performClick(); rule.waitForIdle()
    }

    /**
     * Keeps the e-mail used for logins, the handle generated for the account (generated even when
     * withHandle is false and it is never set), and the User from the register response.
     */
    private class Acc(val email: String, val handle: String, val user: User)
    /** An account on the stand-in with its @; only while the app has no session (Api.token is borrowed). */
    private fun account(name: String, withHandle: Boolean = true): Acc = runBlocking {
        /**
         * A random UUID keeps e-mails unique, since every test shares one server for the whole
         * JVM.
         */
        val email = "${name.lowercase()}-${UUID.randomUUID()}@exemplo.com"
        val r = Api.post("auth/register", buildJsonObject { put("name", name); put("email", email); put("password", pass) })
        /**
         * For "Ana" this gives "ana_" plus 8 characters, 12 in all, which fits the 3 to 20
         * characters the profile test's toast requires.
         */
        val handle = name.lowercase() + "_" + UUID.randomUUID().toString().take(8)
        if (withHandle) {
            // The register token is put on Api only for the update call, and the finally block
            // clears it even if the call throws, so the next signIn starts without a token.
            Api.token = r["token"]!!.jsonPrimitive.content
            try { Api.post("me/update", buildJsonObject { put("username", handle) }) } finally { Api.token = null }
        }
        /**
         * The User comes from the register response, which was returned before the username was
         * set.
         */
        Acc(email, handle, json.decodeFromJsonElement(User.serializer(), r["user"]!!))
    }
    /** Logs out whoever is in, then [a] logs in and its first sync ends. */
    private fun signIn(a: Acc, tab: Tab) {
        // Store is changed on the UI thread; an existing session is ended first so two accounts
        // never overlap.
        rule.runOnUiThread { if (Store.isLoggedIn()) Store.logout() }
        rule.waitForIdle(); Thread.sleep(200) // the logout call goes out without a token
        // Login goes straight to the server rather than through the login screen; only the
        // resulting session reaches the app.
        val r = runBlocking { Api.post("auth/login", buildJsonObject { put("login", a.email); put("password", pass) }) }
        // t0 is taken before the session is set, so synced(t0) waits for a sync that ended after
        // this login rather than one left over from the previous account.
        val t0 = now()
        rule.runOnUiThread {
            Store.setSession(r["token"]!!.jsonPrimitive.content, json.decodeFromJsonElement(User.serializer(), r["user"]!!))
            // Clearing every tab's back stack and then choosing the tab makes the new account
            // start at that tab's root screen.
            Nav.stacks.values.forEach { it.clear() }; Nav.tab = tab
        }
        synced(t0)
    }
    /**
     * With the default t0 of 0, any completed sync with nothing pending passes the lastSync check.
     */
    private fun synced(t0: Long = 0) = until("sync") { Store.getPendingCount() == 0 && Store.syncState == SyncState.OK && Store.lastSync >= t0 }
    /**
     * Reads the account record from the server with whatever token Api holds at the moment, which
     * after signIn is the signed-in account's.
     */
    private fun me(): JsonObject = runBlocking { Api.get("me")["user"]!!.jsonObject }
    private fun md(s: String) = NoteContent.fromMarkdown(s)

    /** "Aceitar" while the server answers an error: the error shows, not the success notice. */
    private fun refusedAccept(success: String) {
        // Requests go under an extra path segment that the server does not serve; the test then
        // expects the app's not-found toast.
        Api.base = "${server.base}/fora"
        rule.onNodeWithContentDescription("Aceitar").performClick()
        toast("Página não encontrada.")
        // The real base is restored before the caller's next "Aceitar", so that tap reaches the
        // server.
        Api.base = server.base
        // toasts keeps every toast shown during the test, so this passes only if no success toast
        // has appeared at any point so far. For that reason it is called before the successful
        // accept.
        assertFalse(toasts.any { it.startsWith(success) })
    }

    /**
     * Ana fails to invite an unknown address and then invites Bia by @. Bia accepts after one
     * refused attempt. Ana shares a note with edit rights and publishes it. Bia accepts the share
     * and removes Ana as a friend.
     */
    @Test fun friendsInviteAcceptShareWithEditPublishAndRemove() {
        val ana = account("Ana"); val bia = account("Bia")
        signIn(ana, Tab.SHARED)
        click("Adicionar")
        type("E-mail ou @usuário", "ninguem@exemplo.com"); click("Enviar convite")
        see("Nenhuma conta encontrada com esse e-mail ou @.")
        type("E-mail ou @usuário", "@${bia.handle}"); click("Enviar convite")
        toast("Convite enviado para Bia!")

        signIn(bia, Tab.SHARED)
        see("quer ser seu amigo(a) no H6NOTAS")
        refusedAccept("Agora vocês são amigos")
        rule.onNodeWithContentDescription("Aceitar").performClick()
        see("Amigos (1)"); assertTrue(has("@${ana.handle}"))

        signIn(ana, Tab.HOME)
        // The note is created outside runOnUiThread and pushed by the following synced(), so the
        // server has it before it is shared.
        val note = Store.createNote(content = md("Plano de viagem\nroteiro"))
        synced()
        hold("Plano de viagem"); click("Compartilhar")
        // Picks Bia, sets edit permission, and sends one invite; the button label counts the
        // selected friends.
        see("Bia"); click("Bia"); click("Pode editar"); click("Convidar (1)")
        see("@${bia.handle} · Pode editar · pendente")
        // The share sheet is closed through Nav so the note list is reachable again for the next
        // long-click.
        rule.runOnUiThread { Nav.sheet = null }; rule.waitForIdle()
        hold("Plano de viagem"); click("Publicar na web")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)
        // Publishing puts a link under server.base/p/ on the clipboard; it is polled because the
        // copy happens after the server answers.
        until { clip.primaryClip?.getItemAt(0)?.text?.startsWith("${server.base}/p/") == true }
        // The public page is fetched over plain HTTP from the test JVM, and it must contain the
        // note's title.
        assertTrue(URL(clip.primaryClip!!.getItemAt(0).text.toString()).readText().contains("Plano de viagem"))

        signIn(bia, Tab.SHARED)
        see("compartilhou a nota “Plano de viagem”")
        refusedAccept("Adicionado às compartilhadas")
        rule.onNodeWithContentDescription("Aceitar").performClick()
        see("Plano de viagem")
        // The shared note keeps the same id on Bia's side, and the permission chosen as "Pode
        // editar" arrives as "edit".
        assertEquals("edit", Store.notes[note.id]?.shared?.permission)
        // The friend row's remove button has no text, so it is found by position next to Ana's
        // handle and then confirmed.
        clickRightOf("@${ana.handle}"); click("Remover")
        see("Amigos (0)")
    }

    /**
     * Without an @, the profile offers "Escolher meu @". One note with a #casa tag gives level 1
     * and 1 of 9 achievements.
     */
    @Test fun profileStatsUsernameAvatarAndShareTheApp() {
        signIn(account("Ana", withHandle = false), Tab.PROFILE)
        rule.runOnUiThread { Store.createNote(content = md("Mercado\nleite #casa")) }
        see("Nível 1 · Semente")
        assertTrue(has("Começando a jornada · faltam 50 pts para Rascunho") && has("Conquistas · 1/9"))

        click("Escolher meu @")
        // "a" is one character, below the 3-character minimum. The toast appears and the sheet
        // stays open, as the next assertion shows.
        type("Nome de usuário", "a"); click("Salvar")
        toast("O @ deve ter de 3 a 20 caracteres")
        assertEquals(Sheet.Username, Nav.sheet)
        val handle = "ana_" + UUID.randomUUID().toString().take(8)
        type("Nome de usuário", handle); click("Salvar")
        see("@$handle")
        until("sheet closed") { Nav.sheet == null }
        // Checks the server stored the handle, not only the screen.
        assertEquals(handle, me()["username"]?.jsonPrimitive?.content)

        // the picker's result goes to uploadAvatar: a small picture ends as the account's avatar
        val pic = File(rule.activity.cacheDir, "eu.png")
        // Writes a 60x40 PNG into the cache dir, so uploadAvatar reads a real image through a file
        // Uri.
        pic.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // uploadAvatar is a suspend function; it is launched on Store.scope from the UI thread, as
        // the picker result would be.
        rule.runOnUiThread { Store.scope.launch { uploadAvatar(rule.activity, Uri.fromFile(pic)) } }
        until { Store.user?.avatar != null }
        // The stored avatar URL is served from the test server's /avatars/ path, and the server's
        // record must hold the same value.
        assertTrue(Store.user!!.avatar!!.startsWith("${server.base}/avatars/"))
        assertEquals(Store.user?.avatar, me()["avatar"]?.jsonPrimitive?.content)
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as on a device, a file that is no image decodes to null
        val notPic = File(rule.activity.cacheDir, "eu.txt").apply { writeText("não é uma imagem") }
        rule.runOnUiThread { Store.scope.launch { uploadAvatar(rule.activity, Uri.fromFile(notPic)) } }
        // A text file passed as the avatar must end in the read-error toast rather than an upload.
        toast("Não foi possível ler esta imagem")

        click("Indicar o H6NOTAS")
        // The share button starts a chooser whose EXTRA_INTENT wraps the actual SEND intent, which
        // carries the invitation text.
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Baixe grátis"))
    }

    // Robolectric's dialog window never settles on screens wider than 320dp (the platform's preferred dialog width)
    @Config(qualifiers = "w320dp-h1400dp-mdpi")
    @Test fun settingsLeaveLocalThemePrefsExportTrashAndDeleteAccount() {
        // Enters local mode without an account; "Pessoal" confirms the main screen is up.
        click("Usar sem conta"); see("Pessoal")
        // Settings is pushed directly onto the profile tab's stack instead of being reached by
        // taps.
        rule.runOnUiThread { Nav.tab = Tab.PROFILE; Nav.push(Screen.Settings) }; rule.waitForIdle()
        assertFalse(has("Lembretes no celular")) // account preferences only with an account
        // Leaving local mode needs a confirmation; afterwards the local notes and folders are gone
        // and the welcome screen is back.
        click("Sair do modo local"); click("Sair")
        see("Usar sem conta")
        assertTrue(Store.notes.isEmpty() && Store.folders.isEmpty() && !Store.localMode)

        val ana = account("Ana"); signIn(ana, Tab.PROFILE)
        rule.runOnUiThread { Nav.push(Screen.Settings) }
        // From the default Settings, these taps end with theme "dark" and the weekly e-mail
        // switched off, as the assertions check.
        click("Escuro"); click("E-mail: resumo semanal")
        assertEquals("dark", Store.settings.theme); assertFalse(Store.settings.emailWeekly)
        // The change reaches the server asynchronously, so the server's settings object is polled.
        // email_weekly must be present there, or the !! fails.
        until { me()["settings"]?.jsonObject?.let { it["theme"]?.jsonPrimitive?.content == "dark" && !it["email_weekly"]!!.jsonPrimitive.boolean } == true }

        lateinit var old: String
        // Two notes are created, and the second is trashed at once so the export can be checked
        // for leaving it out.
        rule.runOnUiThread { Store.createNote(content = md("Lista\npão")); old = Store.createNote(content = md("Velha")).id; Store.trash(old) }
        click("Exportar todas as notas")
        // Export starts a chooser whose wrapped intent carries all the notes as EXTRA_TEXT.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The live note's body is present and the trashed note's text is absent.
        assertTrue(text.contains("pão") && !text.contains("Velha"))
        click("Esvaziar lixeira"); click("Esvaziar")
        // After emptying the trash, the old note passes either as purged or, through ?: true, by
        // being gone from Store.notes altogether.
        assertTrue(Store.query("trash").isEmpty() && Store.notes[old]?.purged ?: true)

        click("Excluir conta")
        // The confirmation field gets lower case and surrounding spaces, and the test expects
        // deletion to go ahead anyway.
        type("EXCLUIR", " excluir "); type("Senha", pass)
        click("Excluir")
        toast("Conta excluída")
        see("Usar sem conta")
        assertFalse(Store.isLoggedIn())
        // A login with the deleted account's credentials must throw an ApiException carrying the
        // server's wrong-credentials message.
        val refused = runCatching { runBlocking { Api.post("auth/login", buildJsonObject { put("login", ana.email); put("password", pass) }) } }
        assertEquals("E-mail/usuário ou senha incorretos.", (refused.exceptionOrNull() as ApiException).message)
    }

    /**
     * Ana invites Bia and the server broadcasts a news item. Bia signs in to two unread
     * notifications and the news popup. Opening the list marks both read, and tapping the invite
     * opens the shared tab.
     */
    @Test fun notificationsListMarkReadOpenAndNewsPopup() {
        val ana = account("Ana"); val bia = account("Bia")
        signIn(ana, Tab.HOME)
        // The invite goes out with Ana's token, which signIn left on Api.
        runBlocking { Api.post("friends/invite", buildJsonObject { put("who", bia.email) }) }
        server.broadcast("Novidades da semana", "Agora com tabelas.")
        signIn(bia, Tab.PROFILE)
        // Two unread: the friend invite and the broadcast.
        assertEquals(2, Store.unread)
        see("Novidades da semana") // the popup
        assertTrue(has("NOVIDADE") && has("Agora com tabelas."))
        click("Fechar")
        // Closing the popup must clear the latest broadcast on the server; this is polled because
        // the call runs in the background.
        until { runBlocking { Api.get("broadcast/latest")["notification"] } == JsonNull }
        assertFalse(has("NOVIDADE"))

        rule.runOnUiThread { Nav.push(Screen.Notifications) }
        see("Novo convite de amizade")
        assertTrue(has("Ana quer ser seu amigo(a) no H6NOTAS.") && has("Novidades da semana"))
        // Opening the notifications screen marks everything read, first in Store and then in the
        // server's unread count.
        until { Store.unread == 0 }
        assertEquals(0, runBlocking { Api.get("me")["unread"]!!.jsonPrimitive.content.toInt() })
        click("Novo convite de amizade")
        // Tapping the invite moves to the shared tab and leaves the profile stack empty, so the
        // notifications screen is no longer on it.
        assertEquals(Tab.SHARED, Nav.tab)
        assertTrue(Nav.stacks.getValue(Tab.PROFILE).isEmpty())
        see("quer ser seu amigo(a) no H6NOTAS")
    }
}
