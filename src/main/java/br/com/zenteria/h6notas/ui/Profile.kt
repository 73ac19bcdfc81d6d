/*
 * Account, profile and settings screens for a notes app, drawn with Jetpack Compose. Every
 * composable reads the global Store and Nav objects directly. Server work runs through Api calls
 * in coroutines. Results go back into remembered MutableState values, and recomposition redraws
 * from them. Each sign-in, sign-up or reset path that reaches the server ends in
 * authScreenSession, which installs the token and user in Store and sends navigation back to an
 * empty Home tab. Server replies are read as raw kotlinx.serialization JsonObject trees, so
 * missing keys fall back to defaults with `?.` and `?:`, except where `!!` is used.
 */
package br.com.zenteria.h6notas.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BrightnessAuto
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.FolderSpecial
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.HistoryEdu
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.LibraryBooks
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.PersonOff
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Policy
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import br.com.zenteria.h6notas.R
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Prefs
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.User
import br.com.zenteria.h6notas.data.json
import br.com.zenteria.h6notas.data.now
import br.com.zenteria.h6notas.ui.H6.blue
import br.com.zenteria.h6notas.ui.H6.coral
import br.com.zenteria.h6notas.ui.H6.gradient
import br.com.zenteria.h6notas.ui.H6.green
import br.com.zenteria.h6notas.ui.H6.orange
import br.com.zenteria.h6notas.ui.H6.violet
import br.com.zenteria.h6notas.ui.H6.warm
import java.util.Calendar
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Regras do cadastro (AuthScreen e AuthModeContent). Checks run in order and only the first failing
 * rule is returned, so a short password reports its length before any mismatch with the confirmation.
 */
internal fun registerError(name: String, email: String, pass: String, conf: String, strength: Int, terms: Boolean): String? = when {
    // The name is trimmed only for this check, so "   " fails here, while " Ana " passes and is
    // trimmed later by the caller before it is sent.
    name.trim().isEmpty() -> "Preencha seu nome"
    // Only the presence of "@" is tested, so "ana@" passes this rule and the next rule decides the
    // message.
    !email.contains("@") -> "Informe um e-mail válido"
    pass.length < 8 -> "Mínimo de 8 caracteres"
    pass != conf -> "As senhas não coincidem"
    // By this point the length rule has passed, so the length point is already counted. A result
    // under 3 therefore means fewer than two of uppercase, digit and symbol. For example,
    // "abcdefg1" scores length plus digit, which is 2, and gets this message.
    strength < 3 -> "Use letra maiúscula, número e símbolo"
    !terms -> "Confirme que leu os Termos"
    else -> null
}

/**
 * Single-screen sign-in and sign-up flow with three modes: welcome, login and register. Every
 * field is kept in remembered state above the animated content, so text typed in one mode is still
 * there after switching to another. Input is checked locally. Only a passing login launches
 * Nav.finishCloudLogin, and only a passing registration launches Nav.registerCloudAccount, both in
 * the screen's coroutine scope.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(showLogin: Boolean = false) {
    val p = P
    val context = LocalContext.current
    // This scope belongs to this composition, so a login or registration still running when the
    // screen leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // modo: welcome | login | register
    val mode = remember { mutableStateOf("welcome") }
    // The form fields are shared by all modes. An e-mail typed in login mode stays filled when the
    // user switches to register, and the reverse also holds.
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val conf = remember { mutableStateOf("") }
    val terms = remember { mutableStateOf(false) }
    // The error is drawn as an ErrorBox in both login and register. The info message is drawn only
    // in login mode, in the accent color.
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    // força da senha: tamanho, maiúscula, número e símbolo
    val strength = listOf(
        pass.value.length >= 8,
        pass.value.any { it.isUpperCase() },
        pass.value.any { it.isDigit() },
        pass.value.any { !it.isLetterOrDigit() }
    ).count { it }

    // imePadding followed by verticalScroll keeps the lower fields and buttons reachable by
    // scrolling when the keyboard takes part of the screen.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The close button appears only when the screen is opened as a login overlay. It hides the
        // overlay by clearing Nav.showAuth and leaves the form state untouched.
        if (showLogin) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                CircleIcon(Icons.Rounded.Close, onClick = { Nav.showAuth = false })
            }
        }
        // The welcome mode uses more top space and a larger logo. Switching to login or register
        // shrinks both, because these sizes are read from mode.value on each recomposition.
        Spacer(Modifier.height(if (mode.value == "welcome") 40.dp else 12.dp))
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.size(if (mode.value == "welcome") 108.dp else 72.dp).clip(RoundedCornerShape(26.dp))
        )
        // The branch must switch on the lambda parameter m, not on mode.value. During the
        // transition the outgoing content keeps being drawn with its old target, and reading
        // mode.value there would make both halves draw the new mode.
        AnimatedContent(targetState = mode.value, label = "auth") { m ->
            when (m) {
                "welcome" -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.height(12.dp))
                    Image(painterResource(R.drawable.ic_quill), contentDescription = null, modifier = Modifier.size(48.dp))
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("GirasNotas", color = p.accent, fontSize = 34.sp, fontWeight = FontWeight.Black, fontStyle = androidx.compose.ui.text.font.FontStyle.Italic)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("Notas que eternizam suas venturas.", color = p.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(32.dp))
                    // Every mode switch clears error and info together, so a message from one mode
                    // never shows up in the form of another.
                    PrimaryButton("Criar uma conta", { mode.value = "register"; error.value = null; info.value = null })
                    Spacer(Modifier.height(12.dp))
                    PrimaryButton("Continuar com Google", { }, bg = p.surface)
                    Spacer(Modifier.height(12.dp))
                    Text("Fazer login", color = p.accent, fontWeight = FontWeight.Bold,
                        modifier = Modifier.bouncy { mode.value = "login"; error.value = null; info.value = null })
                }
                "login" -> Column(Modifier.fillMaxWidth()) {
                    SheetTitle("Bem-vindo de volta")
                    error.value?.let { ErrorBox(it) }
                    info.value?.let { Text(it, color = p.accent, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp)) }
                    // The email and pass states are handed over as MutableState objects, so
                    // AuthField writes typed text straight into the same state that the buttons
                    // below validate.
                    AuthField("E-mail", email)
                    AuthField("Senha", pass, secret = true, trailing = { EyeToggle() })
                    Text("Esqueci minha senha", color = p.accent, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = TextAlign.End,
                        modifier = Modifier.fillMaxWidth().bouncy {
                            // Forgot-password here changes only local state. Without an "@" it
                            // sets the error. Otherwise it shows the neutral info text, which
                            // reads the same whether or not the account exists, and clears the
                            // error.
                            if (!email.value.contains("@")) error.value = "Informe seu e-mail primeiro" else {
                                info.value = "Se houver uma conta para esse e-mail, enviaremos o link de recuperação."
                                error.value = null
                            }
                        })
                    Spacer(Modifier.height(16.dp))
                    PrimaryButton("Entrar", {
                        // The checks run in order, "@" first and then length, so an empty form
                        // reports the e-mail before the password. Only when both pass is the error
                        // cleared and the cloud login launched.
                        when {
                            !email.value.contains("@") -> error.value = "Informe um e-mail válido"
                            pass.value.length < 8 -> error.value = "Mínimo de 8 caracteres"
                            else -> { error.value = null; scope.launch { Nav.finishCloudLogin(email.value, pass.value) } }
                        }
                    })
                    Spacer(Modifier.height(10.dp))
                    Text("Criar uma conta", color = p.muted, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().bouncy { mode.value = "register"; error.value = null; info.value = null })
                }
                else -> Column(Modifier.fillMaxWidth()) {
                    SheetTitle("Criar sua conta")
                    error.value?.let { ErrorBox(it) }
                    AuthField("Nome", name)
                    AuthField("E-mail", email)
                    AuthField("Senha", pass, secret = true, trailing = { EyeToggle() })
                    // The strength meter appears only after the first typed character, so an empty
                    // password field shows no bars at all.
                    if (pass.value.isNotEmpty()) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Bar i lights when i < strength. For example, "Senha#12" has 8
                            // characters, an uppercase S, digits and "#", so strength is 4 and all
                            // four bars light. "senha123" meets only length and digit, so two bars
                            // light.
                            repeat(4) { i ->
                                Box(Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(99.dp))
                                    .background(if (i < strength) p.accent else p.muted.copy(alpha = .35f)))
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                    AuthField("Confirmar senha", conf, secret = true, trailing = { EyeToggle() })
                    // The whole row, text included, is the tap target for the terms checkbox. Each
                    // tap flips terms, and the box redraws from terms.value.
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().bouncy { terms.value = !terms.value }) {
                        Box(Modifier.size(22.dp).clip(RoundedCornerShape(7.dp))
                            .background(if (terms.value) p.accent else p.surface), contentAlignment = Alignment.Center) {
                            if (terms.value) Icon(Icons.Rounded.Check, null, tint = Color.White, modifier = Modifier.size(16.dp))
                        }
                        Spacer(Modifier.width(10.dp))
                        Text("Li e concordo com os Termos e a Política de Privacidade.", color = p.muted, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(16.dp))
                    PrimaryButton("Cadastrar", {
                        // registerError returns the first broken rule or null. The result is
                        // stored as the error before testing it, so a successful check also clears
                        // any older message.
                        error.value = registerError(name.value, email.value, pass.value, conf.value, strength, terms.value)
                        // Only the name is trimmed before sending. The e-mail and password go
                        // exactly as typed.
                        if (error.value == null) scope.launch { Nav.registerCloudAccount(name.value.trim(), email.value, pass.value) }
                    })
                    Spacer(Modifier.height(10.dp))
                    Text("Fazer login", color = p.accent, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().bouncy { mode.value = "login"; error.value = null; info.value = null })
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        // This footer line is always shown, in every mode, below the animated content.
        Text(
            "Ao continuar, você concorda com os Termos e a Política de Privacidade.",
            color = p.muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.bouncy {
                // The privacy page opens with a plain ACTION_VIEW intent, so the device's default
                // handler for web links shows it.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://notes-app.example/privacidade.php")))
            }
        )
    }
}

/**
 * Fluxo de autenticação: a tela inicial sem sessão (asDialog = false, com "Usar sem conta") e o
 * diálogo "Entrar ou criar conta". Os estados ficam aqui, fora do AnimatedContent, e cada modo é
 * desenhado por AuthModeContent.
 */
@Composable
fun AuthFlowScreen(asDialog: Boolean = true) {
    // The context and scope are passed to AuthModeContent, which needs them to start activities
    // and launch account calls outside composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // modo: welcome | register | login | forgot | code
    val mode = remember { mutableStateOf("welcome") }
    // All the states live here, outside AnimatedContent. Switching screens inside the flow
    // therefore keeps the typed values and messages.
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val conf = remember { mutableStateOf("") }
    val terms = remember { mutableStateOf(false) }
    // busy is meant to be toggled by authScreenRun around each account call, which gives the mode
    // content a flag to show progress or block repeated taps.
    val busy = remember { mutableStateOf(false) }
    // code is a separate text state from the password fields, and it is handed to AuthModeContent
    // along with the rest.
    val code = remember { mutableStateOf("") }
    // força da senha (0..4), como no AuthScreen: tamanho, maiúscula, número e símbolo
    val strength = listOf(pass.value.length >= 8, pass.value.any { it.isUpperCase() }, pass.value.any { it.isDigit() }, pass.value.any { !it.isLetterOrDigit() }).count { it }
    // AuthModeContent receives the MutableState objects themselves, so the mode content can both
    // read and write them. The arguments are positional and code comes before conf and terms, so
    // the order must follow AuthModeContent's parameter list. The returned function is called as
    // content(this, screen).
    val content = AuthModeContent(P, context, asDialog, strength, scope, mode, error, info, name, email, pass, busy, code, conf, terms)
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // In dialog use the close button hides the overlay through Nav.showAuth. The full-screen
        // entry without a session has no close button.
        if (asDialog) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                CircleIcon(Icons.Rounded.Close, onClick = { Nav.showAuth = false })
            }
        }
        // The spacing and logo size follow the same welcome versus other-mode rule as AuthScreen,
        // and they are read from mode.value on each recomposition.
        Spacer(Modifier.height(if (mode.value == "welcome") 40.dp else 12.dp))
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.size(if (mode.value == "welcome") 108.dp else 72.dp).clip(RoundedCornerShape(26.dp))
        )
        // The AnimatedContent receiver (this) and the target screen are both forwarded, so the
        // mode content can draw the outgoing screen with its own old target while the animation
        // runs.
        AnimatedContent(targetState = mode.value, label = "authFlow") { screen -> content(this, screen) }
    }
}

/**
 * Switches to mode m and clears both messages in one step, matching the inline mode switches in
 * AuthScreen.
 */
private fun authScreenGo(mode: MutableState<String>, err: MutableState<String?>, info: MutableState<String?>, m: String) { mode.value = m; err.value = null; info.value = null }

/** Abre o login OAuth do provedor numa Custom Tab. */
internal fun authScreenSocial(context: Context, provider: String) {
    // O servidor devolve este state no h6notas://auth; MainActivity só aceita o token que o trouxer.
    val state = java.util.UUID.randomUUID().toString().also { Prefs(context).authState = it }
    // The Custom Tab only starts the browser flow, so this function returns at once. The session
    // arrives later through the app deep link, checked against the state that was stored in Prefs
    // just before.
    CustomTabsIntent.Builder().setShowTitle(true).build()
        .launchUrl(context, Uri.parse("${Api.base}/api/oauth.php?provider=$provider&platform=android&state=$state"))
}

/** Executa uma ação de conta com loading + captura de erro. */
internal fun authScreenRun(scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, block: suspend () -> Unit) {
    // The coroutine sets busy and clears the old error before the block runs, so the UI shows
    // progress with no stale message. Any Exception from the block ends up as err.value, and a
    // null message leaves err null. busy is set back to false after success or a caught failure.
    scope.launch {
        busy.value = true
        err.value = null
        try { block() } catch (e: Exception) { err.value = e.message }
        busy.value = false
    }
}

/**
 * Expects the "user" and "token" keys in the reply. If either is missing, `!!` throws, which
 * authScreenRun turns into an error message before any session is stored. The order is decode,
 * store the session, then reset navigation.
 */
private fun authScreenSession(o: JsonObject) {
    val user = json.decodeFromJsonElement(User.serializer(), o["user"]!!)
    val token = o["token"]!!.jsonPrimitive.content
    // The session is stored before the tab stacks are cleared, so screens rebuilt for Home already
    // see the logged-in user.
    Store.setSession(token, user)
    Nav.showAuth = false
    // A conta entra sempre pela Home, com as pilhas das abas vazias.
    Nav.stacks.values.forEach { it.clear() }; Nav.tab = Tab.HOME
    // A missing or non-boolean "new" counts as false, which gives the returning-user greeting.
    val isNew = (o["new"]?.jsonPrimitive?.booleanOrNull ?: false)
    // Only the first word of the name is used. "Ana Souza" gives "Bem-vindo(a), Ana! ✨". A name
    // with no spaces is used whole.
    Store.show(if (isNew) "Bem-vindo(a), ${user.name.split(" ").first()}! ✨" else "Que bom te ver de novo 👋")
}

/**
 * Chamadas de conta do fluxo de autenticação. Entrar, cadastrar e redefinir terminam na sessão
 * (authScreenSession); os erros do servidor sobem como ApiException.
 */
object net {
    // login aceita e-mail ou nome de usuário.
    suspend fun signIn(login: String, password: String) =
        authScreenSession(Api.post("auth/login", buildJsonObject { put("login", login); put("password", password) }))

    /**
     * Like signIn, this does not catch errors. A server or decoding error goes up to the caller,
     * such as authScreenRun, and a success signs the user in at once through authScreenSession.
     */
    suspend fun signUp(name: String, email: String, password: String) =
        authScreenSession(Api.post("auth/register", buildJsonObject { put("name", name); put("email", email); put("password", password) }))

    // O servidor responde igual exista ou não a conta; os valores simples da resposta viram o mapa.
    suspend fun forgotPassword(email: String): Result<Map<String, Any?>> = runCatching {
        // Unlike the other calls, failures are wrapped in a Result instead of thrown. Primitive
        // values keep their text content, for example {"ok":true,"ttl":900} becomes
        // {"ok":"true","ttl":"900"}, while nested objects, arrays and JSON null become null.
        Api.post("auth/forgot", buildJsonObject { put("email", email) }).mapValues { (it.value as? JsonPrimitive)?.contentOrNull }
    }

    /**
     * A successful reset ends in a full session, so the user is logged in with the new password
     * without a separate sign-in.
     */
    suspend fun resetPassword(email: String, code: String, password: String) =
        authScreenSession(Api.post("auth/reset", buildJsonObject { put("email", email); put("code", code); put("password", password) }))
}

/**
 * Full-width, 54 dp rounded button with an icon and bold label. The whole row takes the tap
 * through bouncy, and the border color comes from P.line.
 */
@Composable
internal fun SocialButton(txt: String, icon: ImageVector, bg: Color, fg: Color, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(18.dp)).background(bg).border(1.dp, P.line, RoundedCornerShape(18.dp)).bouncy(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        Icon(icon, null, tint = fg); Spacer(Modifier.width(10.dp))
        Text(txt, color = fg, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}

// Shared notes and folders, pending invites and the friends list.
@Composable
fun SharedScreen() {
    val p = P
    // This scope runs the accept, decline and remove calls. Each one gets data and err so it can
    // update the same state this screen draws from.
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<JsonObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // The effect is keyed on the login state, so it loads again when the user signs in or out.
    // When logged out, sharedScreenLoad returns at once and data keeps its current value.
    LaunchedEffect(Store.isLoggedIn()) { sharedScreenLoad(data, err) }
    // xs is read on every recomposition. Its size decides both the "Ver todas" action and the
    // empty state below.
    val xs = Store.query("shared")
    // Lists only the top of each shared tree: a folder that is shared, not deleted and not purged,
    // whose parent is missing or not shared. A shared folder A containing shared subfolder B shows
    // only A, while a shared B inside an unshared A shows B.
    val mySharedFolders = Store.folders.values.filter { folder -> folder.shared != null && folder.deletedAt == null && !folder.purged && (folder.parentId == null || Store.folders[folder.parentId]?.shared == null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 120.dp)) {
        TopBar("Compartilhadas", false) { }
        Column(Modifier.padding(horizontal = 20.dp)) {
            // Logged out, the whole body becomes a single prompt that opens the auth overlay. The
            // server sections and local shared notes are not drawn.
            if (!Store.isLoggedIn()) {
                EmptyState(Icons.Rounded.Group, "Notas em equipe", "Crie sua conta para adicionar amigos e editar notas juntos, com aviso a cada atualização.", "Entrar ou criar conta", { Nav.showAuth = true })
            } else {
            // sharedScreenLoad does not clear data on failure, so after an error this banner sits
            // above whatever the last successful load returned.
            if (err.value != null) {
                       Text("Offline: mostrando o que já está salvo neste aparelho.", color = H6.orange, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            }
            // A missing key, or a null data before the first successful load, becomes an empty
            // array. The invite section then disappears instead of failing.
            val pending = data.value?.get("share_requests")?.jsonArray ?: JsonArray(listOf())
            val incoming = data.value?.get("incoming")?.jsonArray ?: JsonArray(listOf())
            if (pending.isNotEmpty() || incoming.isNotEmpty()) {
                SectionHeader("Convites")
                for (f in incoming) {
                            // Friend requests need "user" and "request_id". The `!!` and `.int`
                            // here run during composition, so a reply without them throws while
                            // drawing, not in the load call.
                            val fo = f.jsonObject;val u = fo["user"]!!.jsonObject;val reqId = fo["request_id"]!!.jsonPrimitive.int
                            InviteRow(u["name"]?.jsonPrimitive?.contentOrNull, u["avatar"]?.jsonPrimitive?.contentOrNull, "quer ser seu amigo(a) no H6NOTAS", { scope.launch { acceptFriendRequest(reqId, data, err) } }, { scope.launch { declineFriendRequest(reqId, data, err) } })
                }
                // The loop variable p shadows the palette p for the rest of this loop. Inside it,
                // p is the JsonElement, so palette colors cannot be reached through p here.
                for (p in pending) {
                            // Only type "folder" is worded as a folder. Any other or missing type
                            // reads as a note, and a missing name leaves empty quotes.
                            val po = p.jsonObject;val sh = po["from"]!!.jsonObject;val shId = po["id"]!!.jsonPrimitive.int;val what = if (po["type"]?.jsonPrimitive?.content == "folder") "a pasta" else "a nota"
                            InviteRow(sh["name"]?.jsonPrimitive?.contentOrNull, sh["avatar"]?.jsonPrimitive?.contentOrNull, "compartilhou $what “${po["name"]?.jsonPrimitive?.contentOrNull.orEmpty()}”", { scope.launch { acceptShareRequest(shId, data, err) } }, { scope.launch { declineShareRequest(shId, data, err) } })
                }
            }
            if (mySharedFolders.isNotEmpty()) {
                SectionHeader("Pastas compartilhadas")
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each card gets the folder's note count and direct child count. A tap opens
                    // its list through the "folder:" route prefix, and the menu action opens the
                    // folder sheet.
                    for (f in mySharedFolders) {
                        FolderCard(
                            f,
                            Store.count(f.id),
                            Store.children(f.id).size,
                            { Nav.sheet = Sheet.FolderMenu(f.id) },
                            { Nav.push(Screen.List("folder:" + f.id)) },
                        )
                    }
                }
            }
            // The "Ver todas" action is offered only when there are shared notes. The click
            // handler is passed either way.
            SectionHeader("Notas compartilhadas", if (xs.isNotEmpty()) "Ver todas" else null, { Nav.push(Screen.List("shared")) })
            if (xs.isEmpty()) EmptyState(Icons.Rounded.Forum, "Nada compartilhado ainda", "Segure uma nota e toque em Compartilhar para editar junto com amigos.")
            // At most 12 notes are drawn here. The full list is reached through "Ver todas".
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { xs.take(12).forEach { n -> NoteRow(n, onMore = { Nav.sheet = Sheet.NoteMenu(n.id) }, onClick = { Nav.open(n.id) }) } }
            val friends = data.value?.get("friends")?.jsonArray ?: JsonArray(listOf())
            val outgoing = data.value?.get("outgoing")?.jsonArray ?: JsonArray(listOf())
            // The count is the size of the server's friends array, and it reads 0 when data is
            // null or offline.
            SectionHeader("Amigos (" + friends.size + ")", "Adicionar", { Nav.sheet = Sheet.AddFriend })
            Column(Modifier.card(22.dp, p)) {
                for (f in friends) {
                    // The friend's request_id is the id passed to removeFriend, the same field
                    // used to accept or decline an incoming request.
                    val fo = f.jsonObject;val u = fo["user"]!!.jsonObject;val fid = fo["request_id"]!!.jsonPrimitive.int
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(u["name"]?.jsonPrimitive?.contentOrNull, u["avatar"]?.jsonPrimitive?.contentOrNull, 40.dp)
                        Column(Modifier.weight(1f).padding(start = 12.dp)) { Text(u["name"]?.jsonPrimitive?.contentOrNull ?: "", color = p.text, fontWeight = FontWeight.Bold); Text("@" + (u["username"]?.jsonPrimitive?.contentOrNull ?: ""), color = p.muted, fontSize = 12.sp) }
                        // Removal goes through Nav.confirm, and removeFriend is launched only from
                        // the confirm action. The dialog text states that existing shares stay.
                        IconButton(onClick = { Nav.confirm("Remover amigo?", "Vocês deixarão de ser amigos. Os compartilhamentos existentes continuam até serem removidos.", "Remover", { scope.launch { removeFriend(fid, data, err) } }) }) { PersonRemoveIcon(p) }
                    }
                }
                // Outgoing invites are drawn inside the same card as friends, with no avatar image
                // and a pending label, and they offer no action.
                for (f in outgoing) {
                    val u = f.jsonObject["user"]!!.jsonObject
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(u["name"]?.jsonPrimitive?.contentOrNull, null, 40.dp)
                        Column(Modifier.weight(1f).padding(start = 12.dp)) { Text(u["name"]?.jsonPrimitive?.contentOrNull ?: "", color = p.text, fontWeight = FontWeight.Bold); Text("Convite enviado · aguardando", color = H6.orange, fontSize = 12.sp) }
                    }
                }
                // The hint appears only when there are neither friends nor pending outgoing
                // invites, so the card is never left blank.
                if (friends.isEmpty() && outgoing.isEmpty()) Text("Convide alguém pelo e-mail ou @ — a pessoa recebe um convite para confirmar.", color = p.muted, modifier = Modifier.padding(16.dp))
            }
            }
        }
    }
}

// Loads the friends data for the shared screen; errors are kept as a message.
suspend fun sharedScreenLoad(friends: MutableState<JsonObject?>, error: MutableState<String?>) {
    // Logged out, it returns before touching either state, so an older error stays as it was.
    if (!Store.isLoggedIn()) return
    // On success the error is cleared, which removes the offline banner. A failure keeps the
    // previous friends object and sets only the message.
    try { friends.value = Api.get("friends"); error.value = null }
    catch (e: Exception) { error.value = e.message }
}

/**
 * Invite card used for both friend and share requests. A null name shows as blank text, reject is
 * a plain close icon and accept is the gradient check circle. Both callbacks are passed in
 * unchanged from the caller.
 */
@Composable
private fun InviteRow(name: String?, avatarUrl: String?, subtitle: String, onAccept: () -> Unit, onReject: () -> Unit) {
    val pal = P
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp)
            .glass(22.dp, pal).padding(12.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(name, avatarUrl, 42.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(name ?: "", color = pal.text, fontWeight = FontWeight.Bold); Text(subtitle, color = pal.text2, fontSize = 13.sp)
        }
        IconButton(onClick = onReject) { Icon(Icons.Rounded.Close, "Recusar", tint = pal.muted) }
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(H6.gradient)
                .bouncy(onClick = onAccept), contentAlignment = Alignment.Center
        ) { Icon(Icons.Rounded.Check, "Aceitar", tint = Color.White) }
    }
}

/**
 * Profile screen built entirely from Store.user and Store.stats(). It shows the avatar, the
 * handle, the level, progress rings, totals, a 12-week activity heatmap, achievements unlocked by
 * fixed stat thresholds, and shortcuts to the archive, trash and tags. Tapping the avatar opens
 * the system photo picker, and the picked image is uploaded through onProfileScreenPicked.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val user = Store.user
    // Stats are recomputed on each recomposition of the screen. The level, rings, tiles, heatmap
    // and achievements all read this one snapshot.
    val s = Store.stats()
    val name = user?.name ?: "Você"
    // The launcher must be registered during composition, before any tap can launch it. Its result
    // goes to onProfileScreenPicked, which ignores a cancelled pick.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> onProfileScreenPicked(scope, ctx, uri) }

    // [título, ícone, conquistada?]
    val achievements = listOf(
        Triple("Primeira nota", Icons.Rounded.EditNote, s.notes >= 1),
        Triple("10 notas", Icons.Rounded.LibraryBooks, s.notes >= 10),
        Triple("Organizador(a)", Icons.Rounded.FolderSpecial, s.folders >= 5),
        Triple("Mestre das #tags", Icons.Rounded.Tag, s.tags >= 8),
        Triple("7 dias seguidos", Icons.Rounded.LocalFireDepartment, s.streak >= 7),
        Triple("Em equipe", Icons.Rounded.Group, s.shared >= 1),
        Triple("Tarefas em dia", Icons.Rounded.TaskAlt, s.checksDone >= 25),
        Triple("Escritor(a)", Icons.Rounded.HistoryEdu, s.words >= 5000),
        Triple("100 notas", Icons.Rounded.EmojiEvents, s.notes >= 100)
    )

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(bottom = 120.dp)
    ) {
        // ícones de topo
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
        ) {
            CircleIcon(Icons.Rounded.Share) { shareApp(ctx) }
            // The dot shows only while Store.unread is above zero. NotificationsScreen sets it to
            // 0 after loading.
            CircleIcon(Icons.Rounded.Notifications, showDot = Store.unread > 0) { Nav.push(Screen.Notifications) }
            CircleIcon(Icons.Rounded.Settings) { Nav.push(Screen.Settings) }
        }

        // avatar + identidade
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The tap area wraps both the avatar and the camera badge. ImageOnly limits the picker
            // to images and leaves out video.
            Box(
                Modifier.bouncy { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                contentAlignment = Alignment.TopStart
            ) {
                Box(
                    Modifier.size(112.dp).border(3.dp, gradient, CircleShape).padding(5.dp),
                    contentAlignment = Alignment.TopStart
                ) { Avatar(name, user?.avatar, 102.dp) }
                // The badge border uses the page background color, so the badge looks cut out of
                // the avatar ring.
                Box(
                    Modifier.align(Alignment.BottomEnd).size(34.dp).clip(CircleShape).background(orange)
                        .border(3.dp, P.bg, CircleShape),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Rounded.PhotoCamera, null, Modifier.size(16.dp), Color.White) }
            }
            Text(name, Modifier.padding(top = 12.dp), color = P.text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)

            // With a username the handle is "@name". A logged-in user without one sees a prompt to
            // choose it, and a logged-out user sees the local-only label.
            val handle = user?.username?.let { "@$it" }
                ?: if (Store.isLoggedIn()) "Escolher meu @" else "Usando só neste aparelho"
            Text(
                handle, Modifier.bouncy {
                    // The same tap opens the username sheet when logged in and the auth overlay
                    // when logged out.
                    if (Store.isLoggedIn()) Nav.sheet = Sheet.Username else Nav.showAuth = true
                }, color = violet, fontWeight = FontWeight.Bold
            )

            Row(
                Modifier.padding(top = 12.dp).clip(RoundedCornerShape(20.dp)).background(warm)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.WorkspacePremium, null, Modifier.size(18.dp), Color.White)
                Spacer(Modifier.width(6.dp))
                Text("Nível ${s.level} · ${s.levelName}", color = Color.White, fontWeight = FontWeight.ExtraBold)
            }
        }

        // The sync call to action appears only without a session.
        if (!Store.isLoggedIn()) {
            Spacer(Modifier.height(16.dp))
            GradientButton("Criar conta e sincronizar", icon = Icons.Rounded.CloudUpload, onClick = { Nav.showAuth = true })
        }

        // progresso + anéis
        Column(Modifier.padding(top = 20.dp).fillMaxWidth().card(26.dp, P).padding(18.dp)) {
            Text("Sua jornada", color = P.text, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            // A null nextName means the top level. Otherwise the text adds the points still
            // needed, for example " · faltam 40 pts para X".
            Text(
                s.levelDesc + (s.nextName?.let { " · faltam ${s.toNext} pts para $it" } ?: " · nível máximo!"),
                color = P.text2, fontSize = 13.sp
            )
            Box(
                Modifier.padding(top = 12.dp).fillMaxWidth().height(10.dp).clip(CircleShape).background(P.surface3),
                contentAlignment = Alignment.TopStart
            ) {
                // Progress is clamped to 0.02..1, so a new user still sees a sliver. 0 draws at
                // 2%, and a value above 1 is capped at full width.
                Box(
                    Modifier.fillMaxWidth(s.progress.coerceIn(0.02f, 1f)).fillMaxHeight()
                        .clip(CircleShape).background(gradient)
                )
            }
            Row(Modifier.padding(top = 16.dp).fillMaxWidth()) {
                // Notes are capped at 1 over 100 notes, so 45 gives 0.45 and 130 gives 1. The
                // streak fills over 30 days, so 12 days gives 0.4. orgPct is divided by 100 with
                // no cap.
                Ring(min(1f, s.notes / 100f), violet, "Notas", "${s.notes}", Modifier.weight(1f))
                Ring(s.orgPct / 100f, orange, "Organização", "${s.orgPct}%", Modifier.weight(1f))
                Ring(min(1f, s.streak / 30f), blue, "Sequência", "${s.streak}d", Modifier.weight(1f))
            }
        }

        // números
        Row(
            Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Four equal-weight tiles. maxLines = 1 keeps a large word or point count from
            // wrapping and making one tile taller than the rest.
            listOf(
                Triple("${s.folders}", "pastas", blue),
                Triple("${s.tags}", "#tags", violet),
                Triple("${s.words}", "palavras", orange),
                Triple("${s.points}", "pontos", green)
            ).forEach { (v, t, c) ->
                Column(
                    Modifier.weight(1f).card(18.dp, P).padding(vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(v, color = c, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    Text(t, color = P.muted, fontSize = 11.sp)
                }
            }
        }

        SectionHeader("Atividade (12 semanas)")
        Heatmap(s.days)

        // The header counts unlocked entries. Three met thresholds out of nine reads "Conquistas ·
        // 3/9".
        SectionHeader("Conquistas · ${achievements.count { it.third }}/${achievements.size}")
        // At most three per row, each with weight 1, so the nine achievements form three even rows
        // of three.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            maxItemsInEachRow = 3
        ) {
            achievements.forEach { (title, icon, done) ->
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(20.dp))
                        .background(if (done) warm else SolidColor(P.surface))
                        .border(1.dp, if (done) orange else P.line, RoundedCornerShape(20.dp))
                        .padding(vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(icon, null, Modifier.size(22.dp), if (done) Color.White else P.muted)
                    Text(
                        title, color = if (done) Color.White else P.text2,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp),
                        maxLines = 2
                    )
                }
            }
        }

        SectionHeader("Atalhos")
        Column(Modifier.card(22.dp, P)) {
            // Both counters query Store on every recomposition of the profile, so they follow
            // archive and trash changes at once.
            SetRow(Icons.Rounded.Archive, "Arquivadas", blue, trailingText = "${Store.query("archived").size}") {
                Nav.push(Screen.List("archived"))
            }
            SetRow(
                Icons.Rounded.Delete, "Lixeira", coral,
                subtitle = "Excluídas há menos de 30 dias",
                trailingText = "${Store.query("trash").size}"
            ) { Nav.push(Screen.List("trash")) }
            SetRow(Icons.Rounded.Tag, "Tags e categorias", violet) { Nav.push(Screen.Tags) }
            SetRow(Icons.Rounded.Share, "Indicar o H6NOTAS", orange) { shareApp(ctx) }
        }
    }
}

// Result callback of the profile image picker.
private fun onProfileScreenPicked(scope: CoroutineScope, context: Context, uri: Uri?) {
    // The photo picker returns null when the user backs out. Nothing is uploaded then.
    if (uri == null) return
    // The upload runs in the profile's composition scope, so leaving the screen cancels an upload
    // that has not finished.
    scope.launch { uploadAvatar(context, uri) }
}

/**
 * Builds a plain-text share message and always shows the system chooser, even when a default share
 * target is set. startActivity is called on the given context, so it needs a context that can
 * start activities.
 */
fun shareApp(ctx: Context) {
    val text =
        "Estou usando o NOTIX para organizar minhas ideias — bonito, rápido e funciona offline. " +
        "Baixe grátis: https://notix.example"
    ctx.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text),
            "Compartilhar o NOTIX"
        )
    )
}

@Composable
fun Heatmap(days: Map<Long, Int>) {
    val p = P
    // today is the start of the current day as returned by PtDate, and it serves both as the key
    // for today's cell and as the cutoff for future cells.
    val today = PtDate.startOfDay()
    val cal = Calendar.getInstance()
    // Calendar numbers Sunday as 1 through Saturday as 7, so subtracting 1 gives 0 for Sunday
    // through 6 for Saturday, which is also the row index of today in the last column.
    val dow = cal.get(Calendar.DAY_OF_WEEK) - 1 // domingo = 0
    // first day of the 12-week grid, so that the last column ends with the current week
    val start = today - (11 * 7L + dow) * PtDate.DAY
    Row(
        Modifier.fillMaxWidth().card(20.dp, p).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        for (col in 0 until 12) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (row in 0 until 7) {
                    // Days run down each column (row 0 is Sunday) and then across columns. The map
                    // lookup needs exactly this start-of-day key, so counts stored under any other
                    // time of day are not found.
                    val day = start + (col * 7L + row) * PtDate.DAY
                    val count = days[day] ?: 0
                    // Future cells are transparent and an empty day uses the surface color. 1 to 2
                    // entries use 35% violet, 3 to 5 use 65%, and 6 or more use full violet.
                    val fill = when {
                        day > today -> Color.Transparent
                        count == 0 -> p.surface3
                        count < 3 -> H6.violet.copy(alpha = 0.35f)
                        count < 6 -> H6.violet.copy(alpha = 0.65f)
                        else -> H6.violet
                    }
                    Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(4.dp)).background(fill))
                }
            }
        }
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// Ajustes
// ──────────────────────────────────────────────────────────────────────────────

@Composable
fun SettingsScreen() {
    // Settings screen. Every choice writes through Store.saveSettings with a copy of the current
    // settings, and the screen redraws from Store.settings. Two dialogs hang off local state:
    // account deletion and assistant connection instructions.
    val pal = P
    val ctx = LocalContext.current
    val st = Store.settings
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current

    // The deletion states are kept as MutableState objects and also as delegated vars.
    // DeleteButton needs the objects so it can read and reset them, while the fields here use
    // plain property syntax on the same state.
    val deletingState = remember { mutableStateOf(false) }
    val delPassState = remember { mutableStateOf("") }
    val delWordState = remember { mutableStateOf("") }
    var deleting by deletingState
    var delPass by delPassState
    var delWord by delWordState
    // integ holds the key of the chosen assistant row. While it is non-null, the instructions
    // dialog at the end of this function is shown.
    var integ by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 60.dp),
    ) {
        TopBar("Ajustes")

        Column(Modifier.padding(horizontal = 20.dp)) {

            Group("Aparência") {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("light" to "Claro", "dark" to "Escuro", "system" to "Automático").forEach { (k, label) ->
                        Box(Modifier.weight(1f)) {
                            val icon = when (k) {
                                "dark" -> Icons.Rounded.DarkMode
                                "light" -> Icons.Rounded.LightMode
                                else -> Icons.Rounded.BrightnessAuto
                            }
                            // A chip is selected only when the stored theme equals its key
                            // exactly. A tap saves that key through a copy of the settings.
                            Chip(label, icon, st.theme == k) { Store.saveSettings { it.copy(theme = k) } }
                        }
                    }
                }
                Text("Visualização padrão das notas", color = pal.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 14.dp))
                Row(
                    Modifier.padding(12.dp).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    listOf("cards" to "Retângulos", "grid" to "Quadrados", "list" to "Lista", "kanban" to "Kanban").forEach { (k, label) ->
                        Chip(label, null, st.view == k) { Store.saveSettings { it.copy(view = k) } }
                    }
                }
                Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Tamanho do texto", Modifier.weight(1f), color = pal.text, fontWeight = FontWeight.SemiBold)
                    Text(st.editorSize.toString(), color = H6.violet, fontWeight = FontWeight.Bold)
                }
                // With steps = 7 the slider has 9 positions from 14 to 22, one per whole size, so
                // toInt() lands on an integer. A new size is saved on every drag movement, not
                // only on release.
                Slider(
                    value = st.editorSize.toFloat(),
                    onValueChange = { v -> Store.saveSettings { it.copy(editorSize = v.toInt()) } },
                    valueRange = 14f..22f,
                    steps = 7,
                    modifier = Modifier.padding(horizontal = 14.dp),
                )
            }

            Group("Editor") {
                Toggle(
                    Icons.Rounded.Checklist,
                    "Itens marcados vão para o fim",
                    H6.green,
                    st.checkedToBottom,
                ) { v -> Store.saveSettings { it.copy(checkedToBottom = v) } }
            }

            Group("Segurança") {
                SetRow(
                    Icons.Rounded.Key,
                    if (Store.lockVerifier == null) "Criar senha das notas" else "Alterar senha das notas",
                    H6.violet,
                    subtitle = "Para bloquear notas e pastas",
                ) {
                    // Without a lock password the setup sheet opens at once. Once one exists,
                    // Nav.requireUnlock must report success before the sheet opens to change it.
                    if (Store.lockVerifier == null) Nav.sheet = Sheet.LockSetup
                    else Nav.requireUnlock { u -> if (u) Nav.sheet = Sheet.LockSetup }
                }
                Toggle(
                    Icons.Rounded.Fingerprint,
                    "Bloquear o app com biometria",
                    H6.blue,
                    st.biometricApp,
                ) { v -> Store.saveSettings { it.copy(biometricApp = v) } }
                Text("Pedir senha novamente após", color = pal.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 14.dp))
                Row(
                    Modifier.padding(12.dp).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Timeouts are in minutes, and 60 is labelled "1 hora". A stored value outside
                    // this list leaves no chip selected.
                    listOf(1, 5, 15, 60).forEach { m ->
                        val label = if (m < 60) "$m min" else "1 hora"
                        Chip(label, null, st.lockTimeout == m) { Store.saveSettings { it.copy(lockTimeout = m) } }
                    }
                }
                SetRow(Icons.Rounded.Lock, "Bloquear agora", H6.gray) {
                    // Locking runs first, then the confirmation toast.
                    Store.lockNow(); Store.show("Notas bloqueadas 🔒")
                }
            }

            // The notification and e-mail preferences appear only with a session.
            if (Store.isLoggedIn()) {
                Group("Notificações") {
                    Toggle(Icons.Rounded.Notifications, "Lembretes no celular", H6.orange, st.pushReminders) { v -> Store.saveSettings { it.copy(pushReminders = v) } }
                    Toggle(Icons.Rounded.Group, "Atualizações em notas compartilhadas", H6.violet, st.pushShared) { v -> Store.saveSettings { it.copy(pushShared = v) } }
                    Toggle(Icons.Rounded.Mail, "E-mail: compartilhamentos", H6.blue, st.emailShared) { v -> Store.saveSettings { it.copy(emailShared = v) } }
                    Toggle(Icons.Rounded.PersonAdd, "E-mail: convites de amizade", H6.teal, st.emailFriends) { v -> Store.saveSettings { it.copy(emailFriends = v) } }
                    Toggle(Icons.Rounded.CalendarMonth, "E-mail: resumo semanal", H6.green, st.emailWeekly) { v -> Store.saveSettings { it.copy(emailWeekly = v) } }
                }
            }

            Group("Assistentes e integrações") {
                // Each assistant row only sets integ. The dialog below reads the key and picks its
                // title and text.
                SetRow(Icons.Rounded.Mic, "Google Assistente", H6.blue, subtitle = "“Ok Google, criar nota no H6NOTAS”") { integ = "google" }
                SetRow(Icons.Rounded.AutoAwesome, "Claude", H6.orange, subtitle = "Conector MCP: crie e busque notas conversando") { integ = "claude" }
                SetRow(Icons.Rounded.Psychology, "ChatGPT", H6.green, subtitle = "GPT personalizado com Ações") { integ = "chatgpt" }
            }

            Group("Dados") {
                // The subtitle is hidden while lastSync is 0, which is treated here as never
                // synced.
                SetRow(
                    Icons.Rounded.Sync, "Sincronizar agora", H6.blue,
                    subtitle = if (Store.lastSync > 0) "Última: ${PtDate.relative(Store.lastSync)}" else null,
                ) {
                    // A forced sync runs only with a session. Without one the tap opens the auth
                    // overlay.
                    if (Store.isLoggedIn()) Store.sync(true) else Nav.showAuth = true
                }
                SetRow(Icons.Rounded.Download, "Exportar todas as notas", H6.teal, subtitle = "Markdown, para levar para onde quiser") {
                    // All notes' markdown is joined with a rule between them. Two notes "A" and
                    // "B" become "A\n\n---\n\nB". The whole text travels as the share intent's
                    // EXTRA_TEXT.
                    val all = Store.query("all").joinToString("\n\n---\n\n") { it.content.markdown }
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Minhas notas — H6NOTAS")
                        putExtra(Intent.EXTRA_TEXT, all)
                    }
                    ctx.startActivity(Intent.createChooser(send, "Exportar notas"))
                }
                SetRow(Icons.Rounded.DeleteSweep, "Esvaziar lixeira", H6.coral) {
                    // The trash is emptied only from the confirm action, and the toast follows it.
                    Nav.confirm("Esvaziar lixeira?", "Todas as notas da lixeira serão excluídas para sempre.", "Esvaziar") {
                        Store.emptyTrash(); Store.show("Lixeira vazia")
                    }
                }
            }

            Group("Conta") {
                if (Store.isLoggedIn()) {
                    // The trailing text is null when no username is set, so the row shows no
                    // value.
                    SetRow(Icons.Rounded.AlternateEmail, "Seu @", H6.violet, trailingText = Store.user?.username?.let { "@$it" }) {
                        Nav.sheet = Sheet.Username
                    }
                    SetRow(
                        Icons.Rounded.Email, Store.user?.email ?: "E-mail",
                        H6.blue,
                        subtitle = if (Store.user?.emailVerified == true) "Verificado ✓" else "Toque para reenviar verificação",
                    ) {
                        // Verified accounts get no action on tap. Otherwise the resend runs in
                        // this screen's scope.
                        if (Store.user?.emailVerified != true) scope.launch { resendVerifyEmail() }
                    }
                    SetRow(Icons.Rounded.Logout, "Sair", H6.gray) {
                        // The same Store.logout serves both account logout and local-mode exit.
                        // Only the confirm text differs between them.
                        Nav.confirm("Sair da conta?", "As notas deste aparelho serão removidas. Elas continuam salvas na nuvem.", "Sair") {
                            Store.logout()
                        }
                    }
                    // This only opens the deletion dialog. Nothing is deleted until DeleteButton
                    // acts.
                    SetRow(Icons.Rounded.PersonOff, "Excluir conta", H6.coral) { deleting = true }
                } else {
                    SetRow(Icons.Rounded.Login, "Entrar ou criar conta", H6.violet, subtitle = "Sincronize entre iPhone, Android e Web") {
                        Nav.showAuth = true
                    }
                    SetRow(Icons.Rounded.Logout, "Sair do modo local", H6.gray) {
                        Nav.confirm("Sair do modo local?", "As notas deste aparelho serão apagadas.", "Sair") {
                            Store.logout()
                        }
                    }
                }
            }

            Group("Sobre") {
                SetRow(Icons.Rounded.Language, "Abrir a versão Web", H6.indigo) {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://notas.example/app/")))
                }
                SetRow(Icons.Rounded.Policy, "Privacidade e termos", H6.gray) {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://notas.example/privacidade.php")))
                }
                SetRow(Icons.Rounded.Share, "Indicar para amigos", H6.orange) { shareApp(ctx) }
            }

            Text(
                "H6NOTAS 1.0.0 · feito com 💜 por Estúdio Exemplo",
                Modifier.fillMaxWidth().padding(top = 10.dp),
                color = pal.muted, fontSize = 12.sp, textAlign = TextAlign.Center,
            )
        }
    }

    // Dismissing only hides the dialog. The typed word and password stay in their states, so
    // reopening shows them again.
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            // Só exclui depois que a palavra de confirmação foi digitada.
            confirmButton = { DeleteButton(scope, delWordState, delPassState, deletingState) },
            dismissButton = { TextButton(onClick = { deleting = false }) { Text("Cancelar") } },
            title = { Text("Excluir conta") },
            text = {
                Column {
                    Text("Todas as suas notas, pastas e compartilhamentos serão apagados para sempre. Digite EXCLUIR para confirmar.")
                    // DeleteButton enables Excluir once this text, trimmed, reads EXCLUIR in any case.
                    OutlinedTextField(
                        delWord, { delWord = it },
                        modifier = Modifier.padding(top = 8.dp),
                        label = { Text("EXCLUIR") }, singleLine = true,
                    )
                    // The password field appears only when the user record reports a password.
                    if (Store.user?.hasPassword == true) {
                        OutlinedTextField(
                            delPass, { delPass = it },
                            modifier = Modifier.padding(top = 8.dp),
                            label = { Text("Senha") }, singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                        )
                    }
                }
            },
        )
    }

    // Instruções de conexão para o assistente escolhido.
    integ?.let { k ->
        AlertDialog(
            onDismissRequest = { integ = null },
            confirmButton = { TextButton(onClick = { integ = null }) { Text("Fechar") } },
            title = { Text(when (k) { "google" -> "Google Assistente"; "claude" -> "Claude"; else -> "ChatGPT" }) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Only the "google" key gets fixed instructions. Every other key shares the
                    // branch below, which differs only in the first paragraph.
                    if (k == "google") {
                        Text(
                            "Diga “Ok Google, abrir H6NOTAS” ou use os atalhos do app (segure o ícone). "
                                + "Também dá para pedir “Ok Google, nova nota no H6NOTAS” — o app abre direto na captura. "
                                + "Você pode ainda compartilhar qualquer texto para o H6NOTAS pelo menu Compartilhar.",
                        )
                    } else {
                        // Logged out, no token exists, so the connector address is not built.
                        if (!Store.isLoggedIn()) {
                            Text("Entre na sua conta para conectar.")
                        } else {
                            // mcp is seeded from the user's apiToken the first time this content
                            // is composed, and afterwards it changes only when a new token is
                            // generated.
                            val mcp = remember { mutableStateOf(Store.user?.apiToken) }
                            val token = mcp.value
                            // With a null token the address ends in the bare path with a trailing
                            // slash.
                            val url = "https://notas.example/mcp/${token ?: ""}"
                            Text(
                                if (k == "claude")
                                    "No Claude, vá em Configurações › Conectores › Adicionar conector personalizado e cole o endereço abaixo."
                                else
                                    "No ChatGPT, ative o modo desenvolvedor e vá em Configurações › Apps e conectores › Criar. Cole o endereço abaixo e, em Autenticação, escolha “Sem autenticação” (o token já está no endereço)."
                            )
                            Text(
                                url,
                                Modifier.padding(vertical = 10.dp).bouncy {
                                    // Tapping the address copies it to the clipboard and confirms
                                    // with a toast.
                                    clip.setText(AnnotatedString(url)); Store.show("Endereço copiado")
                                },
                                color = H6.violet, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                            )
                            // The token box is drawn only for a non-null token. Its tap copies
                            // mcp.value as it is at that moment.
                            token?.let {
                                Text(
                                    it,
                                    Modifier.clip(RoundedCornerShape(10.dp)).background(pal.surface3)
                                        .padding(10.dp).bouncy { clip.setText(AnnotatedString(mcp.value!!)); Store.show("Token copiado 🔑") },
                                    color = pal.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                                )
                            }
                            // After regeneration both Store.user and mcp are updated, so the
                            // address and the token box recompose with the new token.
                            TextButton(onClick = {
                                scope.launch {
                                    api {
                                        val r = Api.regenerateToken()
                                        Store.user = r.user
                                        mcp.value = r.token
                                    }
                                }
                            }) { Text("Gerar novo token") }
                            Text(
                                "Depois é só pedir: “Crie uma nota no H6NOTAS com a lista de compras” "
                                    + "ou “Busque minhas notas sobre o projeto X”.",
                                color = pal.text2, fontSize = 13.sp,
                            )
                        }
                    }
                }
            },
        )
    }
}

// Cabeçalho de seção (ou topo de um grupo).
@Composable
private fun Group(title: String?, content: @Composable ColumnScope.() -> Unit) {
    // With a null title, only the rounded container is drawn, with no header.
    if (title != null) {
        Text(
            title.uppercase(),
            color = P.muted, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
            letterSpacing = (0.4).sp,
            modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 18.dp, bottom = 6.dp),
        )
    }
    // The content lambda is handed straight to Column, so the rows inside stack in ColumnScope
    // with the shared rounded, bordered background.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(P.surface)
            .border(1.dp, P.line, RoundedCornerShape(20.dp)),
        content = content,
    )
}

// Settings row with a trailing switch; tapping the row flips the value as well.
@Composable
private fun Toggle(
    icon: ImageVector,
    title: String,
    iconColor: Color,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The switch keeps no state of its own. Both it and the row call onChange, with the row
    // passing !checked, and the new position shows only after the caller's settings update and
    // recompose.
    SetRow(
        icon,
        title,
        iconColor,
        trailing = {
            Switch(
                checked = checked,
                onCheckedChange = onChange,
                colors = SwitchDefaults.colors(checkedTrackColor = H6.violet),
            )
        },
        onClick = { onChange(!checked) },
    )
}

/**
 * Notification list with three states: loading while the list is null, an empty state, and the
 * items. On load it fetches the notifications and then asks the server to mark all as read. A tap
 * opens the linked note or folder when it exists locally and otherwise falls back by type.
 */
@Composable
fun NotificationsScreen() {
    val palette = P
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // A null list means still loading and shows the spinner. An empty list means nothing to show
    // or an error.
    var list by remember { mutableStateOf<List<JsonObject>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // With a Unit key this runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        // Logged out, the list becomes empty at once and no request is made.
        if (!Store.isLoggedIn()) { list = emptyList(); return@LaunchedEffect }
        try {
            val body = Api.get("notifications")
            // A reply without a "notifications" array throws here. The outer catch turns that into
            // the error text and an empty list.
            list = body["notifications"]!!.jsonArray.map { it.jsonObject }
            // Mark everything as read; a failure here is ignored
            try { Api.post("notifications/read", buildJsonObject { put("all", true) }) } catch (_: Throwable) {}
            // The badge count is zeroed whether or not the mark-read call succeeded. The items
            // already loaded keep the read flags they had at fetch time.
            Store.unread = 0
        } catch (e: Exception) { err = e.message; list = emptyList() }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
        TopBar("Notificações")
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // On failure both the error text and the empty state appear, because the list is set
            // to empty as well.
            err?.let { Text(it, color = H6.orange) }
            val items = list
            when {
                items == null -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = H6.violet)
                }
                items.isEmpty() -> EmptyState(
                    Icons.Rounded.NotificationsNone, "Tudo em dia",
                    if (Store.isLoggedIn()) "Aqui aparecem convites, notas atualizadas por amigos e lembretes."
                    else "Entre na sua conta para receber notificações de amigos e compartilhamentos.",
                )
                else -> items.forEach { item ->
                    val type = item["type"]?.jsonPrimitive?.contentOrNull ?: ""
                    val data = item["data"] as? JsonObject
                    // The order matters. "friend_update" matches friend before update, and
                    // "share_update" matches share. "note_update" gets the edit icon, and anything
                    // containing "remind" gets the alarm.
                    val (icon, color) = when {
                        type.startsWith("friend") -> Icons.Rounded.PersonAdd to H6.blue
                        type.startsWith("share") -> Icons.Rounded.Group to H6.violet
                        type.contains("update") -> Icons.Rounded.EditNote to H6.orange
                        type.contains("remind") -> Icons.Rounded.Alarm to H6.coral
                        type == "broadcast" -> Icons.Rounded.AutoAwesome to H6.violet
                        else -> Icons.Rounded.AutoAwesome to H6.green
                    }
                    Row(
                        Modifier.fillMaxWidth().card(20.dp, palette).bouncy(onClick = {
                            // Open the linked note or folder if it exists locally, else fall back by type
                            val openNoteId = data?.get("note_id")?.jsonPrimitive?.contentOrNull ?: data?.get("noteId")?.jsonPrimitive?.contentOrNull
                            val openFolderId = data?.get("folder_id")?.jsonPrimitive?.contentOrNull ?: data?.get("folderId")?.jsonPrimitive?.contentOrNull
                            when {
                                // Snake-case and camel-case keys are both accepted. The priority
                                // is a local note, then a local folder, then the shared tab for
                                // friend and share types, and last the async fallback.
                                openNoteId != null && Store.notes[openNoteId] != null -> Nav.open(openNoteId)
                                openFolderId != null && Store.folders[openFolderId] != null -> Nav.push(Screen.List("folder:$openFolderId"))
                                // The current stack is cleared before switching, so the shared tab
                                // opens at its root.
                                type.startsWith("friend") || type.startsWith("share") -> { Nav.stack.clear(); Nav.tab = Tab.SHARED }
                                else -> scope.launch { openNotificationFallback(openNoteId, openFolderId) }
                            }
                        }).padding(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(Modifier.size(40.dp).clip(RoundedCornerShape(13.dp)).background(color), contentAlignment = Alignment.Center) {
                            Icon(icon, null, tint = Color.White)
                        }
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(item["title"]?.jsonPrimitive?.contentOrNull ?: "", color = palette.text, fontWeight = FontWeight.Bold)
                            // A body that is missing or blank is skipped, which leaves no empty
                            // gap under the title.
                            item["body"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let {
                                Text(it, color = palette.text2, fontSize = 13.sp)
                            }
                            data?.get("image")?.jsonPrimitive?.contentOrNull?.let {
                                RemoteImage(
                                    it,
                                    Modifier
                                        .padding(top = 8.dp)
                                        .fillMaxWidth()
                                        .height(150.dp)
                                        .clip(RoundedCornerShape(14.dp)),
                                )
                            }
                            // Only values starting with "http" get an external link button. Any
                            // other scheme is ignored.
                            data?.get("url")?.jsonPrimitive?.contentOrNull
                                ?.takeIf { it.startsWith("http") }
                                ?.let { link ->
                                    Box(Modifier.padding(top = 8.dp)) {
                                        SoftButton("Abrir link", icon = Icons.Rounded.OpenInNew) {
                                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                                        }
                                    }
                                }
                            // A missing or non-numeric created_at falls back to now(), so the item
                            // reads as just created.
                            Text(PtDate.relative(item["created_at"]?.jsonPrimitive?.longOrNull ?: now()), color = palette.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                        }
                        // The dot needs an explicit read = false. A missing or non-boolean flag
                        // shows no dot.
                        if (item["read"]?.jsonPrimitive?.booleanOrNull == false) {
                            Box(Modifier.padding(top = 6.dp).size(9.dp).background(H6.coral, CircleShape))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the latest server broadcast once as a dialog. After the user is logged in and the app is
 * unlocked, it waits briefly and fetches broadcast/latest. Any dismissal hides it and marks its id
 * read through closeBroadcastPopup.
 */
@Composable
fun BroadcastPopup() {
    val palette = P
    val context = LocalContext.current
    val itemState = remember { mutableStateOf<JsonObject?>(null) }
    // Both values are read during composition and used as effect keys, so logging in or unlocking
    // restarts the check.
    val loggedIn = Store.isLoggedIn()
    val locked = Store.appLocked
    
    // Check if we should show popup
    LaunchedEffect(loggedIn, locked) {
        // The conditions are read again inside the effect. A popup already on screen stops a
        // second fetch from replacing it.
        if (!Store.isLoggedIn() || Store.appLocked || broadcastPopupValue(itemState) != null) return@LaunchedEffect
        
        // If login or lock state changes during this wait, the effect is cancelled and started
        // again, so no fetch goes out for a stale state.
        delay(1200)
        
        // Any failure, or a "notification" value that is not an object, becomes null, and then
        // nothing is shown.
        setBroadcastPopupValue(itemState, runCatching {
            Api.get("broadcast/latest")["notification"] as? JsonObject
        }.getOrNull())
    }

    // Returning early emits nothing for this composable until a broadcast is stored.
    val popup = broadcastPopupValue(itemState) ?: return
    val data = popup["data"] as? JsonObject
    
    // Back-press and outside taps also mark the broadcast read, the same as the close button.
    Dialog(onDismissRequest = { closeBroadcastPopup(popup, itemState) }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(30.dp))
                .background(palette.surface)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Image if present
            val imageUrl = data?.get("image")?.jsonPrimitive?.contentOrNull
            if (imageUrl != null) {
                RemoteImage(imageUrl, Modifier.fillMaxWidth().height(190.dp).clip(RoundedCornerShape(22.dp)))
            }
            
            // Badge
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(16.dp), H6.violet)
                Spacer(Modifier.width(6.dp))
                Text("NOVIDADE", color = H6.violet, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
            }
            
            // Title
            val title = popup["title"]?.jsonPrimitive?.contentOrNull ?: ""
            Text(title, color = palette.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            
            // Body
            val body = popup["body"]?.jsonPrimitive?.contentOrNull
            if (!body.isNullOrBlank()) {
                Text(body, color = palette.text2, fontSize = 15.sp)
            }
            
            // Open button if there's a URL
            val url = data?.get("url")?.jsonPrimitive?.contentOrNull
            // The open button needs an http-prefixed URL. It opens the link first and then closes
            // the popup.
            if (url != null && url.startsWith("http")) {
                GradientButton("Abrir", icon = Icons.Rounded.OpenInNew) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    closeBroadcastPopup(popup, itemState)
                }
            }
            
            // Close button
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                SoftButton("Fechar", palette.text2) { closeBroadcastPopup(popup, itemState) }
            }
        }
    }
}

/**
 * Returns the stored broadcast, so the effect and body share one source for whether a popup is
 * showing.
 */
private fun broadcastPopupValue(state: MutableState<JsonObject?>): JsonObject? = state.value

/**
 * Writing null here removes the dialog on the next recomposition.
 */
private fun setBroadcastPopupValue(state: MutableState<JsonObject?>, value: JsonObject?) {
    state.value = value
}

// Hides the popup, then marks its notification as read in the background; failures are ignored.
private fun closeBroadcastPopup(item: JsonObject, state: MutableState<JsonObject?>) {
    // Without an integer id, the popup is only hidden and no read request is sent.
    val id = item["id"]?.jsonPrimitive?.intOrNull
    // The state is cleared before the request, so the dialog goes away at once without waiting for
    // the server.
    setBroadcastPopupValue(state, null)
    if (id != null) {
        // The request runs in Store.scope, so it is not tied to this composable's own scope.
        Store.scope.launch {
            val payload = buildJsonObject {
                // This sends {"ids":[id]} for the one broadcast, unlike the list screen's {"all":
                // true}.
                put("ids", buildJsonArray { add(JsonPrimitive(id)) })
            }
            // runCatching drops any failure, so the broadcast may show again on a later fetch.
            runCatching { Api.post("notifications/read", payload) }
        }
    }
}

/**
 * Plain assignment. Readers of this state recompose with the new text.
 */
private fun setAuthText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * A null value clears the stored object.
 */
private fun setSharedObject(state: MutableState<JsonObject?>, value: JsonObject?): Unit {
    state.value = value
}

/**
 * Same plain write as setAuthText, for another text state.
 */
private fun setSharedText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Same plain write, for a text state of the settings screen.
 */
private fun setSettingsText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The list type here is non-null, unlike the nullable list NotificationsScreen uses to mark
 * loading.
 */
private fun setNotificationsList(state: MutableState<List<JsonObject>>, value: List<JsonObject>) {
    state.value = value
}

/**
 * Same plain text write, returning Unit.
 */
private fun setNotificationsText(state: MutableState<String>, value: String): Unit {
    state.value = value
}
