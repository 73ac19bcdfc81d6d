package br.com.zenteria.h6notas.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zenteria.h6notas.R
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(showLogin: Boolean = false) {
    val p = P
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // modo: welcome | login | register
    val mode = remember { mutableStateOf("welcome") }
    // Field states live outside AnimatedContent, so values typed in one mode remain when switching
    // to the other.
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val conf = remember { mutableStateOf("") }
    val terms = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    // força da senha: tamanho, maiúscula, número e símbolo
    val strength = listOf(
        pass.value.length >= 8,
        pass.value.any { it.isUpperCase() },
        pass.value.any { it.isDigit() },
        pass.value.any { !it.isLetterOrDigit() }
    ).count { it }

    // imePadding comes before verticalScroll so the form can scroll above the keyboard; the
    // trailing padding insets the scrolled content.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The close button appears only when showLogin is true and hides the screen through
        // Nav.showAuth.
        if (showLogin) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                CircleIcon(Icons.Rounded.Close, onClick = { Nav.showAuth = false })
            }
        }
        // On welcome the logo is larger and sits lower; the forms shrink it to leave room for
        // fields.
        Spacer(Modifier.height(if (mode.value == "welcome") 40.dp else 12.dp))
        androidx.compose.foundation.Image(
            painter = painterResource(br.com.zenteria.h6notas.R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.size(if (mode.value == "welcome") 108.dp else 72.dp).clip(RoundedCornerShape(26.dp))
        )
        // Branches are chosen by exact string match, so "welcome" and "login" must be spelled as
        // in mode; any other value shows the register form.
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
                    // Switching mode clears error and info so a message from one form never
                    // appears on another; the login and register links do the same.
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
                    // info is rendered only in the login branch, so it is invisible on the welcome
                    // and register screens.
                    info.value?.let { Text(it, color = p.accent, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp)) }
                    AuthField("E-mail", email)
                    AuthField("Senha", pass, secret = true, trailing = { EyeToggle() })
                    Text("Esqueci minha senha", color = p.accent, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = TextAlign.End,
                        modifier = Modifier.fillMaxWidth().bouncy {
                            // The same info text is shown whether or not an account exists for the
                            // e-mail; only a missing "@" produces an error.
                            if (!email.value.contains("@")) error.value = "Informe seu e-mail primeiro" else {
                                info.value = "Se houver uma conta para esse e-mail, enviaremos o link de recuperação."
                                error.value = null
                            }
                        })
                    Spacer(Modifier.height(16.dp))
                    PrimaryButton("Entrar", {
                        // Login validates only the presence of "@" and the minimum length. The
                        // error is cleared before the launch, and the coroutine is cancelled if
                        // this screen leaves composition.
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
                    // The meter is hidden while the password is empty and reappears as soon as one
                    // character is typed.
                    if (pass.value.isNotEmpty()) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Bar i is lit when i < strength, so a strength of 3 lights the first
                            // three of the four bars.
                            repeat(4) { i ->
                                Box(Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(99.dp))
                                    .background(if (i < strength) p.accent else p.muted.copy(alpha = .35f)))
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                    AuthField("Confirmar senha", conf, secret = true, trailing = { EyeToggle() })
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
                        // Checks run in order and only the first failing rule is shown, so a short
                        // password reports its length before any mismatch with the confirmation.
                        when {
                            name.value.trim().isEmpty() -> error.value = "Preencha seu nome"
                            !email.value.contains("@") -> error.value = "Informe um e-mail válido"
                            pass.value.length < 8 -> error.value = "Mínimo de 8 caracteres"
                            pass.value != conf.value -> error.value = "As senhas não coincidem"
                            // Length is already at least 8 when this runs, so the check passes
                            // with any two of uppercase, digit and symbol. Example: "abcdefg1!"
                            // scores 3 and is accepted.
                            strength < 3 -> error.value = "Use letra maiúscula, número e símbolo"
                            !terms.value -> error.value = "Confirme que leu os Termos"
                            else -> { error.value = null; scope.launch { Nav.registerCloudAccount(email.value, pass.value) } }
                        }
                    })
                    Spacer(Modifier.height(10.dp))
                    Text("Fazer login", color = p.accent, fontWeight = FontWeight.Bold, fontSize = 13.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().bouncy { mode.value = "login"; error.value = null; info.value = null })
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(
            "Ao continuar, você concorda com os Termos e a Política de Privacidade.",
            color = p.muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.bouncy {
                context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://notes-app.example/privacidade.php")))
            }
        )
    }
}
