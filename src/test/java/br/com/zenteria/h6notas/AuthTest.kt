package br.com.zenteria.h6notas

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.ApiException
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.SyncState
import br.com.zenteria.h6notas.data.User
import br.com.zenteria.h6notas.data.json
import br.com.zenteria.h6notas.ui.Nav
import br.com.zenteria.h6notas.ui.Screen
import br.com.zenteria.h6notas.ui.Tab
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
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

/** Local mode, account (register, log in, forgot password, log out, 401) and the sign-in return, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi")
class AuthTest : AppUiTest() {
    private fun email() = "ana-${UUID.randomUUID()}@exemplo.com"
    private fun mails(to: String) = server.outbox.filter { it.to == to }

    /** An account made on the stand-in (no app session is sent). */
    private fun account(email: String): Pair<String, User> = runBlocking {
        val r = Api.post("auth/register", buildJsonObject { put("name", "Ana Lima"); put("email", email); put("password", pass) })
        r["token"]!!.jsonPrimitive.content to json.decodeFromJsonElement(User.serializer(), r["user"]!!)
    }
    private fun settings() { rule.runOnUiThread { Nav.tab = Tab.PROFILE; Nav.push(Screen.Settings) }; rule.waitForIdle() }
    private fun logOut() { settings(); click("Sair"); click("Sair"); see("Usar sem conta") }
    private fun logIn(login: String, password: String) { toasts.clear(); click("Já tenho conta"); type("E-mail ou Nome de usuário", login); type("Senha", password); click("Entrar") }
    private fun synced() = until("sync") { Store.getPendingCount() == 0 && Store.syncState == SyncState.OK }

    @Test fun withoutAccountStartsLocalWithSamplesAndSignsInFromSettings() {
        click("Usar sem conta")
        see("Bem-vindo(a) ao H6NOTAS ✨")
        assertTrue(has("Pessoal") && has("Trabalho") && has("Ideias"))
        assertTrue(Store.localMode && !Store.isLoggedIn() && Store.syncState == SyncState.LOCAL)
        // Settings › Conta opens the same flow as a dialog, without "Usar sem conta"
        settings(); click("Entrar ou criar conta")
        see("Criar conta com e-mail")
        assertTrue(Nav.showAuth && !has("Usar sem conta"))
        val email = email(); val (_, u) = account(email)
        logIn(email, pass)
        until { Store.isLoggedIn() }; toast("Que bom te ver de novo")
        assertFalse(Nav.showAuth)
        // the local notes and folders now belong to the account and go up to it
        assertEquals(1, Store.notes.size)
        assertTrue(Store.notes.values.all { it.ownerId == u.id } && Store.folders.values.all { it.ownerId == u.id })
        synced()
    }

    @Test fun registerLogOutLogInByEmailAndUsernameResetPasswordAndExpiredSessionKeepsNotes() {
        val email = email()
        click("Criar conta com e-mail")
        type("Seu nome", "Ana Lima"); type("E-mail", email.replace("@", "")); type("Senha", pass); type("Confirmar senha", pass)
        // the form's own checks, first failing one shown, nothing sent
        click("Criar minha conta"); see("Informe um e-mail válido")
        type("E-mail", email); type("Senha", "Ab#1"); click("Criar minha conta"); see("Mínimo de 8 caracteres")
        type("Senha", "segredo123"); type("Confirmar senha", "segredo123"); click("Criar minha conta"); see("Use letra maiúscula, número e símbolo")
        type("Senha", pass); click("Criar minha conta"); see("As senhas não coincidem")
        type("Confirmar senha", pass); click("Criar minha conta"); see("Confirme que leu os Termos")
        assertTrue(mails(email).isEmpty() && !Store.hasSession)
        rule.onNode(isToggleable()).performClick()
        click("Criar minha conta")
        until { Store.isLoggedIn() }
        toast("Bem-vindo(a), Ana! ✨")
        assertEquals(email, Store.user?.email)
        assertEquals("Confirme seu e-mail", mails(email).single().subject)

        val old = Api.token!!
        logOut()
        // "Sair" ends the session on the server too: the old token no longer opens "me"
        until("logout") { runCatching { runBlocking { Api.raw("me", auth = old) } }.exceptionOrNull().let { it is ApiException && it.status == 401 } }
        logIn(email, "Errada#123"); see("E-mail/usuário ou senha incorretos.")
        type("Senha", pass); click("Entrar")
        until { Store.isLoggedIn() }
        toast("Que bom te ver de novo")
        val handle = "ana_" + UUID.randomUUID().toString().take(8)
        runBlocking { Api.post("me/update", buildJsonObject { put("username", handle) }) }
        logOut()
        logIn(handle, pass)
        until { Store.isLoggedIn() }; toast("Que bom te ver de novo")
        // a 401 for the ended session's token (a call still in flight) leaves the new session alone
        runCatching { runBlocking { Api.raw("me", auth = old) } }; rule.waitForIdle()
        assertTrue(Store.isLoggedIn())
        assertEquals(email, Store.user?.email)

        // forgot password: 6-digit code by e-mail, a wrong code is refused, the right one signs in
        logOut()
        click("Já tenho conta"); click("Esqueci minha senha")
        type("E-mail ou Nome de usuário", email); click("Enviar código")
        see("Se houver uma conta, enviamos um código de 6 dígitos para o e-mail dela. Ele vale por 15 minutos.")
        val code = mails(email).last().also { assertEquals("Recuperar senha", it.subject) }.code!!
        type("Código (6 números)", "000000"); type("Nova senha", "Nova#Senha1"); click("Redefinir e entrar")
        see("Código inválido ou expirado.")
        type("Código (6 números)", code); toasts.clear(); click("Redefinir e entrar")
        until { Store.isLoggedIn() }; toast("Que bom te ver de novo")
        assertEquals(email, Store.user?.email)

        // a 401 on a call with the token ends the session and keeps the notes
        rule.runOnUiThread { Store.createNote(content = NoteContent.fromMarkdown("Guardar isto")) }
        synced()
        runBlocking { Api.post("logout") } // the server forgets this token
        rule.runOnUiThread { Store.sync(true) }
        toast("Sua sessão expirou")
        see("Usar sem conta")
        assertFalse(Store.isLoggedIn())
        assertTrue(Store.notes.values.any { it.title == "Guardar isto" })
    }

    @Test fun providerButtonsOpenTheSignInPageAndOnlyItsReturnLinkSignsIn() {
        click("Continuar com Google")
        val google = shadowOf(rule.activity).nextStartedActivity.data!!
        assertEquals("${server.base}/api/oauth.php?provider=google&platform=android", google.toString().substringBefore("&state="))
        click("Continuar com a Apple")
        val apple = shadowOf(rule.activity).nextStartedActivity.data!!
        assertEquals("apple", apple.getQueryParameter("provider"))
        link("h6notas://auth?error=Acesso%20negado")
        toast("Acesso negado")
        // a token link that another app fires, without the state of the page opened last, is refused
        val (token, _) = account(email())
        link("h6notas://auth?token=$token")
        link("h6notas://auth?token=$token&state=${google.getQueryParameter("state")}")
        runCatching { waitFor(2000) { Store.hasSession } }
        assertFalse(Store.hasSession)
        // the provider page sends the app back with its token and that state
        val back = (URL(apple.toString()).openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
        link(back)
        until { Store.isLoggedIn() }
        toast("Bem-vindo(a), Conta! ✨")
        assertEquals("apple@example.com", Store.user?.email)
        assertFalse(has("Usar sem conta"))
    }

    private fun link(s: String) {
        val act = rule.activity; val launch = act.intent
        rule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(act, Intent(Intent.ACTION_VIEW, Uri.parse(s)))
            act.intent = launch // ActivityScenario finds its activity by the launch intent
        }
        rule.waitForIdle()
    }
}
