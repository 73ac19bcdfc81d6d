/*
 * Renders the authentication modal's body for whichever screen name it is given: a welcome pitch,
 * a shared login/registration form, a forgot-password request and a code-plus-new-password reset.
 * All input and status live in MutableState holders handed to the constructor, so the caller owns
 * them and sees every keystroke; this class only reads and writes them. Moving between screens
 * means writing modeState and clearing errorState and infoState, while network work goes through
 * authScreenRun with scope, busyState and errorState. The forgot screen stores the server's
 * message in infoState and switches to "code", which then shows that message above the code field.
 */
package br.com.zenteria.h6notas.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zenteria.h6notas.data.Store
import kotlinx.coroutines.CoroutineScope

/**
 * Corpo do modal de autenticação: o conteúdo de cada modo.
 */
class AuthModeContent(
    private val palette: Palette,
    private val context: Context,
    private val asDialog: Boolean,
    private val strength: Int,
    private val scope: CoroutineScope,
    private val modeState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val infoState: MutableState<String?>,
    private val nameState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val passState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val codeState: MutableState<String>,
    private val confState: MutableState<String>,
    private val termsState: MutableState<Boolean>,
) {
    /**
     * Draws the screen named by the screen argument, not modeState.value, so the caller decides
     * which mode is on display; modeState is only written here.
     */
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, screen: String) {
        // Width is capped at 460dp and fills anything narrower, so the form stays readable on
        // tablets.
        Column(
            modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // There is no else branch, so a screen name other than these four renders an empty
            // column.
            when (screen) {
            "welcome" -> {
                Text("H6NOTAS", color = palette.text, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 18.dp))
                Text("Suas ideias organizadas, bonitas e sempre com você — online ou offline.", color = palette.text2, fontSize = 16.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp, bottom = 26.dp))
                // Each Triple is icon, label and badge colour, destructured in the forEach below.
                val feats = listOf(Triple(Icons.Rounded.CloudDone, "Salva sozinho, até offline", H6.green), Triple(Icons.Rounded.AccountTree, "Pastas em até 5 níveis, #tags e Kanban", H6.violet), Triple(Icons.Rounded.Group, "Compartilhe com amigos em tempo real", H6.orange))
                feats.forEach { (ic, t, c) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp).card(18.dp, palette).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Rounded 36dp badge in the feature colour with a white 20dp icon; the
                        // null content description leaves the icon out of accessibility, since the
                        // label text sits next to it.
                        Box(Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(c), contentAlignment = Alignment.Center) { Icon(ic, null, tint = Color.White, modifier = Modifier.size(20.dp)) }
                        Text(t, color = palette.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 12.dp)) }
                }
                Spacer(Modifier.height(22.dp))
                // Both social buttons hand off to authScreenSocial with a provider key ("google"
                // or "apple") and leave modeState, errorState and infoState untouched.
                SocialButton("Continuar com Google", Icons.Rounded.AccountCircle, palette.surface, palette.text) { authScreenSocial(context, "google") }
                Spacer(Modifier.height(10.dp))
                SocialButton("Continuar com a Apple", Icons.Rounded.PhoneIphone, Color.Black, Color.White) { authScreenSocial(context, "apple") }
                Spacer(Modifier.height(10.dp))
                // Every navigation action clears errorState and infoState together with modeState,
                // so a message from one screen never shows up on the next.
                GradientButton("Criar conta com e-mail", trailing = Icons.Rounded.Mail, onClick = { modeState.value = "register"; errorState.value = null; infoState.value = null })
                TextButton(onClick = { modeState.value = "login"; errorState.value = null; infoState.value = null }) { Text("Já tenho conta", color = Color(0xFF528CFF), fontWeight = FontWeight.Bold) }
                // Offering local use without an account only when not shown as a dialog;
                // Store.startLocal() is called directly, without going through authScreenRun.
                if (!asDialog) TextButton(onClick = { Store.startLocal() }) { Text("Usar sem conta", color = palette.muted) }
            }

            "register", "login" -> {
                // Login and register share one branch; screen == "login" picks the title, labels,
                // buttons and which extra fields appear.
                Text(if (screen == "login") "Entrar" else "Criar conta", color = palette.text, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(vertical = 14.dp))
                if (screen == "register") OutlinedTextField(value = nameState.value, onValueChange = { nameState.value = it }, label = { Text("Seu nome") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Input is trimmed on every change, so spaces cannot be typed at all; in login
                // mode the same emailState also carries a username and goes straight to signIn.
                OutlinedTextField(value = emailState.value, onValueChange = { emailState.value = it.trim() }, label = { Text(if (screen == "login") "E-mail ou Nome de usuário" else "E-mail") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                OutlinedTextField(value = passState.value, onValueChange = { passState.value = it }, label = { Text("Senha") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                // Indicador de força da senha: 4 barras + rótulo.
                if (screen == "register" && passState.value.isNotEmpty()) {
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        val cols = listOf(H6.coral, H6.orange, H6.yellow, H6.green)
                        // Bars with index below strength take the colour for the current strength,
                        // the rest stay surface3; e.g. strength 3 paints three yellow bars and one
                        // grey, and strength 0 never indexes cols because i < 0 is always false.
                        repeat(4) { i -> Box(Modifier.weight(1f).height(5.dp).clip(CircleShape).background(if (i < strength) cols[strength - 1] else palette.surface3)) }
                    }
                    // Picks the label by strength from a five-entry list, so strength is expected
                    // to be within 0..4.
                    Text(listOf("Muito fraca", "Fraca", "Razoável", "Boa", "Forte 💪")[strength], color = palette.muted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                }
                if (screen == "register") {
                    // The confirmation is only compared with the password inside registerError on
                    // submit, not while typing.
                    OutlinedTextField(value = confState.value, onValueChange = { confState.value = it }, label = { Text("Confirmar senha") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = termsState.value, onCheckedChange = { termsState.value = it })
                        Text("Li e concordo com os Termos e a Política de Privacidade.", color = palette.muted, fontSize = 12.sp)
                    }
                }
                // Errors come either from registerError on submit or from authScreenRun when a
                // call fails.
                errorState.value?.let { Text(it, color = H6.coral, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp)) }
                // Submit turns on once email has more than 2 characters, the password is non-empty
                // and, in register, the name has at least 2 characters; e.g. email "ab" keeps it
                // disabled.
                Spacer(Modifier.height(16.dp))
                // Só o submit fica travado (busy/inválido); os botões de voltar/alternar seguem ativos.
                GradientButton(if (screen == "login") "Entrar" else "Criar minha conta", busy = busyState.value,
                    enabled = emailState.value.length > 2 && passState.value.isNotEmpty() && (screen == "login" || nameState.value.length >= 2),
                    onClick = {
                        // Regras do cadastro do AuthScreen: só a primeira que falha aparece e nada é enviado.
                        val invalid = if (screen == "login") null
                            else registerError(nameState.value, emailState.value, passState.value, confState.value, strength, termsState.value)
                        if (invalid != null) errorState.value = invalid
                        else authScreenRun(scope, busyState, errorState) {
                            if (screen == "login") net.signIn(emailState.value, passState.value)
                            else net.signUp(nameState.value.ifBlank { emailState.value.substringBefore('@') }, emailState.value, passState.value)
                        }
                    })
                // The forgot-password route is reachable only from login.
                if (screen == "login") TextButton(onClick = { modeState.value = "forgot"; errorState.value = null; infoState.value = null }) { Text("Esqueci minha senha", color = Color(0xFFFF8A2A), fontWeight = FontWeight.Bold) }
                // Toggles login and register while keeping the typed e-mail and password, since
                // only mode and messages are reset.
                TextButton(onClick = { modeState.value = if (screen == "login") "register" else "login"; errorState.value = null; infoState.value = null }) {
                    Text(if (screen == "login") "Não tem conta? Criar uma" else "Já tem conta? Entrar", color = Color(0xFF8B6BFF), fontWeight = FontWeight.Bold)
                }
                // Returns to the welcome screen; field values are kept, as with the other
                // navigation buttons.
                TextButton(onClick = { modeState.value = "welcome"; errorState.value = null; infoState.value = null }) { Text("← Voltar", color = palette.muted) }
            }

            "forgot" -> {
                Text("Recuperar senha", color = palette.text, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 14.dp))
                // The code length promised here matches the 6-digit filter on the code screen; the
                // 15-minute validity is not checked anywhere in this class.
                Text("Enviaremos um código de 6 dígitos para o seu e-mail. Ele vale por 15 minutos.", color = palette.text2, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 10.dp))
                // Shares emailState with login, so whatever was typed there is prefilled here.
                OutlinedTextField(value = emailState.value, onValueChange = { emailState.value = it.trim() }, label = { Text("E-mail ou Nome de usuário") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth())
                errorState.value?.let { Text(it, color = H6.coral, modifier = Modifier.padding(top = 10.dp)) }
                Spacer(Modifier.height(16.dp))
                // Enabled only when the input contains "@", so a bare username keeps the button
                // off despite the label.
                GradientButton("Enviar código", busy = busyState.value, enabled = emailState.value.contains("@"), onClick = {
                    authScreenRun(scope, busyState, errorState) {
                        val r = net.forgotPassword(emailState.value)
                        // On success, the response's "message" entry is shown if it is a String,
                        // otherwise "Código enviado.", and the screen moves to "code"; on failure
                        // neither state is changed here.
                        r.onSuccess { infoState.value = it["message"] as? String ?: "Código enviado."; modeState.value = "code" }
                    }
                })
                TextButton(onClick = { modeState.value = "login"; errorState.value = null; infoState.value = null }) { Text("← Voltar ao login", color = palette.muted) }
            }

            "code" -> {
                Text("Digite o código", color = palette.text, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 14.dp))
                // Shows the message stored by the forgot step, falling back to a line naming the
                // e-mail when infoState is null.
                Text(infoState.value ?: "Enviamos um código para ${emailState.value}.", color = palette.text2, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 10.dp))
                // Keeps only digits and at most six of them; pasting "12-34 567" stores "123456".
                OutlinedTextField(value = codeState.value, onValueChange = { codeState.value = it.filter(Char::isDigit).take(6) }, label = { Text("Código (6 números)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    textStyle = LocalTextStyle.current.copy(fontSize = 26.sp, fontFamily = FontFamily.Monospace, letterSpacing = 8.sp, textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth())
                // The new password reuses passState, so a password typed earlier on login or
                // register appears prefilled.
                OutlinedTextField(value = passState.value, onValueChange = { passState.value = it }, label = { Text("Nova senha") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                errorState.value?.let { Text(it, color = H6.coral, modifier = Modifier.padding(top = 10.dp)) }
                Spacer(Modifier.height(16.dp))
                // Enabled only when the code has exactly 6 digits and the new password has at
                // least 8 characters; e.g. a 5-digit code or a 7-character password keeps it off.
                GradientButton("Redefinir e entrar", busy = busyState.value, enabled = codeState.value.length == 6 && passState.value.length >= 8, onClick = {
                    authScreenRun(scope, busyState, errorState) { net.resetPassword(emailState.value, codeState.value, passState.value) }
                })
                // Não recebeu o código? Reenvia.
                TextButton(onClick = {
                    authScreenRun(scope, busyState, errorState) {
                        // The resend result is not read here, so infoState keeps the earlier
                        // message and the screen stays on "code"; busyState and errorState still
                        // flow through authScreenRun.
                        net.forgotPassword(emailState.value)
                    }
                }) { Text("Não recebi o código — reenviar", color = Color(0xFF528CFF), fontWeight = FontWeight.Bold) }
            }
        }
        }
    }
}
