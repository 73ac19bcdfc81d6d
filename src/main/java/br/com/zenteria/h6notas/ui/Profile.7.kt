package br.com.zenteria.h6notas.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BrightnessAuto
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.PersonOff
import androidx.compose.material.icons.rounded.Policy
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store
import kotlinx.coroutines.launch

// ──────────────────────────────────────────────────────────────────────────────
// Ajustes
// ──────────────────────────────────────────────────────────────────────────────

@Composable
fun SettingsScreen() {
    val pal = P
    val ctx = LocalContext.current
    val st = Store.settings
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current

    // The dialog state lives outside the dialog, so `delPass` and `delWord` keep their text if the
    // dialog is closed and reopened.
    var deleting by remember { mutableStateOf(false) }
    var delPass by remember { mutableStateOf("") }
    var delWord by remember { mutableStateOf("") }
    // A null `integ` means no integration dialog is open.
    var integ by remember { mutableStateOf<String?>(null) }

    // The bottom padding comes after `verticalScroll`, so it adds 60dp of space after the last
    // item inside the scrolled content.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 60.dp),
    ) {
        TopBar("Ajustes")

        Column(Modifier.padding(horizontal = 20.dp)) {

            Group("Aparência") {
                // Each chip box has weight 1, so the three theme options share the row width
                // equally.
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The first value of each pair is what gets stored in settings. The second is
                    // only the label. `theme` is compared against these keys to mark the selected
                    // chip.
                    listOf("light" to "Claro", "dark" to "Escuro", "system" to "Automático").forEach { (k, label) ->
                        Box(Modifier.weight(1f)) {
                            val icon = when (k) {
                                "dark" -> Icons.Rounded.DarkMode
                                "light" -> Icons.Rounded.LightMode
                                else -> Icons.Rounded.BrightnessAuto
                            }
                            Chip(label, icon, st.theme == k) { Store.saveSettings { it.copy(theme = k) } }
                        }
                    }
                }
                Text("Visualização padrão das notas", color = pal.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 14.dp))
                Row(
                    Modifier.padding(12.dp).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // `view` holds one of these four keys. Four chips may not fit the width, hence
                    // the horizontal scroll.
                    listOf("cards" to "Retângulos", "grid" to "Quadrados", "list" to "Lista", "kanban" to "Kanban").forEach { (k, label) ->
                        Chip(label, null, st.view == k) { Store.saveSettings { it.copy(view = k) } }
                    }
                }
                Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Tamanho do texto", Modifier.weight(1f), color = pal.text, fontWeight = FontWeight.SemiBold)
                    Text(st.editorSize.toString(), color = H6.violet, fontWeight = FontWeight.Bold)
                }
                // With range 14–22 and `steps = 7`, the slider snaps to 9 positions, one per whole
                // size: 14, 15, …, 22. `toInt()` therefore loses nothing. Settings are saved on
                // every change during a drag.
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
                    // Creating the first password opens setup directly. Changing an existing one
                    // first requires an unlock, and the sheet opens only if that unlock succeeds.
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
                    // The timeout is stored in minutes, and a chip shows as selected only when
                    // `lockTimeout` equals one of these four exactly. 60 is the only value
                    // labelled in hours.
                    listOf(1, 5, 15, 60).forEach { m ->
                        val label = if (m < 60) "$m min" else "1 hora"
                        Chip(label, null, st.lockTimeout == m) { Store.saveSettings { it.copy(lockTimeout = m) } }
                    }
                }
                SetRow(Icons.Rounded.Lock, "Bloquear agora", H6.gray) {
                    Store.lockNow(); Store.show("Notas bloqueadas 🔒")
                }
            }

            // Notification and email preferences apply to an account, so the group is hidden in
            // local mode.
            if (Store.isLoggedIn) {
                Group("Notificações") {
                    Toggle(Icons.Rounded.Notifications, "Lembretes no celular", H6.orange, st.pushReminders) { v -> Store.saveSettings { it.copy(pushReminders = v) } }
                    Toggle(Icons.Rounded.Group, "Atualizações em notas compartilhadas", H6.violet, st.pushShared) { v -> Store.saveSettings { it.copy(pushShared = v) } }
                    Toggle(Icons.Rounded.Mail, "E-mail: compartilhamentos", H6.blue, st.emailShared) { v -> Store.saveSettings { it.copy(emailShared = v) } }
                    Toggle(Icons.Rounded.PersonAdd, "E-mail: convites de amizade", H6.teal, st.emailFriends) { v -> Store.saveSettings { it.copy(emailFriends = v) } }
                    Toggle(Icons.Rounded.CalendarMonth, "E-mail: resumo semanal", H6.green, st.emailWeekly) { v -> Store.saveSettings { it.copy(emailWeekly = v) } }
                }
            }

            Group("Assistentes e integrações") {
                SetRow(Icons.Rounded.Mic, "Google Assistente", H6.blue, subtitle = "“Ok Google, criar nota no H6NOTAS”") { integ = "google" }
                SetRow(Icons.Rounded.AutoAwesome, "Claude", H6.orange, subtitle = "Conector MCP: crie e busque notas conversando") { integ = "claude" }
                SetRow(Icons.Rounded.Psychology, "ChatGPT", H6.green, subtitle = "GPT personalizado com Ações") { integ = "chatgpt" }
            }

            Group("Dados") {
                // The subtitle is omitted while `lastSync` is 0, meaning no sync has happened yet.
                SetRow(
                    Icons.Rounded.Sync, "Sincronizar agora", H6.blue,
                    subtitle = if (Store.lastSync > 0) "Última: ${PtDate.relative(Store.lastSync)}" else null,
                ) {
                    // Sync needs an account, so logged-out users are sent to sign-in instead.
                    if (Store.isLoggedIn) Store.sync(true) else Nav.showAuth = true
                }
                SetRow(Icons.Rounded.Download, "Exportar todas as notas", H6.teal, subtitle = "Markdown, para levar para onde quiser") {
                    // Notes are joined as Markdown with a "---" rule between blank lines. For
                    // example, three notes give two separators. With no notes, the shared text is
                    // empty.
                    val all = Store.query("all").joinToString("\n\n---\n\n") { it.content.markdown }
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Minhas notas — H6NOTAS")
                        putExtra(Intent.EXTRA_TEXT, all)
                    }
                    // The chooser lets the user pick the receiving app each time.
                    ctx.startActivity(Intent.createChooser(send, "Exportar notas"))
                }
                SetRow(Icons.Rounded.DeleteSweep, "Esvaziar lixeira", H6.coral) {
                    Nav.confirm("Esvaziar lixeira?", "Todas as notas da lixeira serão excluídas para sempre.", "Esvaziar") {
                        Store.emptyTrash(); Store.show("Lixeira vazia")
                    }
                }
            }

            Group("Conta") {
                if (Store.isLoggedIn) {
                    // No value is shown when the user has no username yet.
                    SetRow(Icons.Rounded.AlternateEmail, "Seu @", H6.violet, value = Store.user?.username?.let { "@$it" }) {
                        Nav.sheet = Sheet.Username
                    }
                    SetRow(
                        Icons.Rounded.Email, Store.user?.email ?: "E-mail",
                        H6.blue,
                        subtitle = if (Store.user?.emailVerified == true) "Verificado ✓" else "Toque para reenviar verificação",
                    ) {
                        // The row does nothing when the email is already verified. A null
                        // `emailVerified` counts as unverified.
                        if (Store.user?.emailVerified != true) scope.launch { Api.resendVerification() }
                    }
                    SetRow(Icons.Rounded.Logout, "Sair", H6.gray) {
                        // When logged in, logout removes only this device's copy. In local mode
                        // below, the same call deletes the notes, since no cloud copy exists.
                        Nav.confirm("Sair da conta?", "As notas deste aparelho serão removidas. Elas continuam salvas na nuvem.", "Sair") {
                            Store.logout()
                        }
                    }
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

    // The delete dialog lives outside the scrolling column, so it draws over the whole screen
    // while `deleting` is true.
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            // Só exclui depois que a palavra de confirmação foi digitada.
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Order matters: the dialog closes and the local session ends only
                            // after `deleteAccount` returns. If that call throws, the two lines
                            // after it are skipped, so the dialog stays open and the local notes
                            // stay in place.
                            api {
                                Api.deleteAccount(delPass)
                                deleting = false
                                Store.logout()
                            }
                        }
                    },
                    enabled = delWord == "EXCLUIR",
                ) { Text("Excluir", color = H6.coral) }
            },
            dismissButton = { TextButton(onClick = { deleting = false }) { Text("Cancelar") } },
            title = { Text("Excluir conta") },
            text = {
                Column {
                    Text("Todas as suas notas, pastas e compartilhamentos serão apagados para sempre. Digite EXCLUIR para confirmar.")
                    // The Excluir button is enabled only when this text equals "EXCLUIR" exactly.
                    // Case and any extra spaces count.
                    OutlinedTextField(
                        delWord, { delWord = it },
                        modifier = Modifier.padding(top = 8.dp),
                        label = { Text("EXCLUIR") }, singleLine = true,
                    )
                    // Accounts without a password see only the confirmation-word field, and
                    // `delPass` is sent as it stands.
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
                    // `integ` holds one of "google", "claude" or "chatgpt". Anything other than
                    // "google" falls through to the token instructions.
                    if (k == "google") {
                        Text(
                            "Diga “Ok Google, abrir H6NOTAS” ou use os atalhos do app (segure o ícone). "
                                + "Também dá para pedir “Ok Google, nova nota no H6NOTAS” — o app abre direto na captura. "
                                + "Você pode ainda compartilhar qualquer texto para o H6NOTAS pelo menu Compartilhar.",
                        )
                    } else {
                        // Claude and ChatGPT both need an account token, so logged-out users get
                        // only a sign-in hint. The Google path works without an account.
                        if (!Store.isLoggedIn) {
                            Text("Entre na sua conta para conectar.")
                        } else {
                            // The token is held in local state so that "Gerar novo token" can show
                            // the new value at once. It is read from `Store.user` only when this
                            // block first enters composition. Closing and reopening the dialog
                            // starts it again from the stored user.
                            val mcp = remember { mutableStateOf(Store.user?.apiToken) }
                            val token = mcp.value
                            // The token is part of the path, so the address alone grants access.
                            // The instructions tell ChatGPT users to pick no authentication for
                            // this reason. With no token, the address ends in "/mcp/".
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
                                    clip.setText(AnnotatedString(url)); Store.show("Endereço copiado")
                                },
                                color = H6.violet, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                            )
                            // The raw token row appears only when a token exists. The address
                            // above is shown either way.
                            token?.let {
                                Text(
                                    it,
                                    Modifier.clip(RoundedCornerShape(10.dp)).background(pal.surface3)
                                        .padding(10.dp).bouncy { clip.setText(AnnotatedString(mcp.value!!)); Store.show("Token copiado 🔑") },
                                    color = pal.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                                )
                            }
                            TextButton(onClick = {
                                scope.launch {
                                    api {
                                        // The user record is replaced before the shown token
                                        // changes, so both come from the same response. If the
                                        // call throws, the old token stays on screen.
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
    // A null title draws the card with no header above it.
    if (title != null) {
        Text(
            title.uppercase(),
            color = P.muted, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
            letterSpacing = (0.4).sp,
            modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 18.dp, bottom = 6.dp),
        )
    }
    // The clip comes before the background, so the fill follows the 20dp rounded corners. The
    // border uses the same shape so both outlines match.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(P.surface)
            .border(1.dp, P.border, RoundedCornerShape(20.dp)),
        content = content,
    )
}
