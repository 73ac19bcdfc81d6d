package br.com.zenteria.h6notas

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.Prefs
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.User
import br.com.zenteria.h6notas.data.json
import br.com.zenteria.h6notas.ui.H6App
import br.com.zenteria.h6notas.ui.H6Theme
import br.com.zenteria.h6notas.ui.Nav
import br.com.zenteria.h6notas.ui.Screen
import br.com.zenteria.h6notas.ui.Sheet
import br.com.zenteria.h6notas.ui.Tab
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject

/** Activity única do app Compose. Trata compartilhamentos e deep links h6notas://…
    e expõe a biometria do app. */
class MainActivity : FragmentActivity() {

    /** Quando foi para segundo plano — para travar o app após 30s & sincronizar após >60s. */
    private var backgroundAt = 0L

    /** Pede permissão de notificações (Android 13+) uma vez, quando há sessão. */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* aceita ou não */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        Store.init(this)
        if (Store.settings.biometricApp && Store.hasSession) Store.appLocked = true

        setContent { H6Theme { H6App(requestBiometric = ::requestBiometric) } }
        handle(intent) // cold start com deep link
        if (Store.isLoggedIn()) { Store.sync(true); lifecycleScope.launch { Store.refreshMe() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); setIntent(intent); handle(intent)
    }

    override fun onStart() {
        super.onStart()
        val away = if (backgroundAt != 0L) SystemClock.elapsedRealtime() - backgroundAt else 0L
        if (Store.settings.biometricApp && Store.hasSession && away > 30_000) Store.appLocked = true
        // Trouxe de volta (>1min fora) → sincroniza.
        if (Store.isLoggedIn() && away > 60_000) Store.sync()
        askNotifications()
    }

    override fun onStop() {
        super.onStop()
        backgroundAt = SystemClock.elapsedRealtime()
        Store.persist(true)
    }

    /** Pede notificações quando há sessão. Uma vez só. */
    private fun askNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (!Store.hasSession) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return
        val prefs = getSharedPreferences("h6notas", MODE_PRIVATE)
        if (prefs.getBoolean("askedNotif", false)) return
        prefs.edit().putBoolean("askedNotif", true).apply()
        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Prompt de biometria do sistema. */
    fun requestBiometric(title: String, cb: (Boolean) -> Unit) {
        val bm = BiometricManager.from(this)
        if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            != BiometricManager.BIOMETRIC_SUCCESS) { cb(false); return }
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    Store.unlock(); cb(true)
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { cb(false) }
            })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title).setSubtitle("H6NOTAS")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build()
        prompt.authenticate(info)
    }

    /** Compartilhamentos e deep links → criam ou abrem notas. */
    private fun handle(intent: Intent?) {
        if (intent == null) return

        // ── « Compartilhar com o H6NOTAS » (ACTION_SEND) ────────────────────────
        val shared = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()
        val sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim()
        val action = intent.action
        if (action == Intent.ACTION_SEND
            || action == "com.google.android.gms.actions.CREATE_NOTE"
            || action == "com.google.android.gm.action.AUTO_SEND") {
            if (shared.isNullOrBlank() && sharedSubject.isNullOrBlank()) return
            ensureSession()
            val head = sharedSubject?.takeIf { it.isNotBlank() }?.let { "# $it" }
            val md = listOfNotNull(head, shared).joinToString("\n")
            // Cria a nota localmente.
            val note = Store.createNote(content = NoteContent.fromMarkdown(md),
                reminder = shared?.let { PtDate.parse(it) })
            // Cai no editor da nota nova, sobre a Home (stack mínimo).
            Nav.stack.clear(); Nav.tab = Tab.HOME; Nav.open(note.id)
            Store.show("Nota criada ✨")
            intent.action = null
            return
        }

        // ── Deep links h6notas://… ──────────────────────────────────────────────
        val uri = intent.data ?: return
        val isOurScheme = uri.scheme == "h6notas" || uri.host == "notes.example"
        if (!isOurScheme) return
        val route = if (uri.scheme == "h6notas") uri.host else uri.pathSegments.firstOrNull()
        when (route) {
            "new" -> {
                ensureSession()
                // h6notas://new?text=… cria a nota já com o conteúdo + abre o editor.
                val text = uri.getQueryParameter("text")
                Nav.stack.clear(); Nav.tab = Tab.HOME
                if (!text.isNullOrBlank()) Nav.newNote(content = NoteContent.fromMarkdown(text))
                else Nav.newNote()
            }
            "search" -> { ensureSession(); Nav.sheet = Sheet.Search }
            "check" -> { ensureSession(); Nav.stack.clear(); Nav.newNote(check = true) }
            "daily" -> { ensureSession(); Nav.stack.clear(); Nav.daily() }
            "quick" -> { ensureSession(); Nav.sheet = Sheet.Quick }
            "auth" -> {                                                 // retorno do login com token
                val token = uri.getQueryParameter("token")
                val error = uri.getQueryParameter("error")
                if (error != null) { Store.show(error); return }
                // Só o retorno do login aberto por authScreenSocial: um link de outro app não traz o state guardado.
                val prefs = Prefs(this)
                val requested = prefs.authState != null && uri.getQueryParameter("state") == prefs.authState
                if (requested) prefs.authState = null
                if (token != null && requested) lifecycleScope.launch {
                    Api.token = token
                    try {
                        val me = Api.get("me").jsonObject["user"]!!.jsonObject
                        val user = json.decodeFromJsonElement(User.serializer(), me)
                        Store.setSession(token, user)
                        Nav.showAuth = false
                        Store.show("Bem-vindo(a), ${user.name.split(" ").first()}! ✨")
                    } catch (e: Exception) {
                        Api.token = null
                        Store.show(e.message ?: "Não foi possível entrar")
                    }
                }
            }
            "n", "note" -> {
                // Qualquer app pode disparar h6notas://note/<id> com um id arbitrário: só
                // navegamos para ids que já existem no store (nunca criamos notas a partir daqui).
                // Se não existe localmente e estamos logados, sincroniza antes e tenta de novo.
                val id = uri.lastPathSegment
                if (id != null) {
                    if (Store.notes[id] != null) {
                        Nav.stack.clear(); Nav.open(id)
                    } else if (Store.isLoggedIn()) {
                        lifecycleScope.launch {
                            Store.doSync(false)
                            if (Store.notes[id] != null) Nav.open(id)
                        }
                    }
                }
            }
            "notifications" -> { Nav.tab = Tab.HOME; Nav.stack.clear(); Nav.push(Screen.Notifications) }
        }
        // Consome o dado do deep link para não processá-lo de novo.
        intent.data = null
    }

    // Deep links precisam de sessão: inicia uma sessão local se não houver.
    private fun ensureSession() { if (!Store.hasSession) Store.startLocal() }
}
