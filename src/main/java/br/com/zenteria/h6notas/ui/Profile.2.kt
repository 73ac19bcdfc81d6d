package br.com.zenteria.h6notas.ui

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.User
import br.com.zenteria.h6notas.data.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Clears both messages so they don't carry over into the new mode.
 */
private fun authScreenGo(mode: MutableState<String>, err: MutableState<String?>, info: MutableState<String?>, m: String) { mode.value = m; err.value = null; info.value = null }

/** Abre o login OAuth do provedor numa Custom Tab. */
private fun authScreenSocial(context: Context, provider: String) {
    CustomTabsIntent.Builder().setShowTitle(true).build()
        .launchUrl(context, Uri.parse("https://app.example/api/oauth.php?provider=$provider&platform=android"))
}

/** Executa uma ação de conta com loading + captura de erro. */
private fun authScreenRun(scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, block: suspend () -> Unit) {
    scope.launch {
        busy.value = true
        err.value = null
        // Any Exception from the block becomes the error text, which may be null. busy is cleared
        // after either outcome.
        try { block() } catch (e: Exception) { err.value = e.message }
        busy.value = false
    }
}

/**
 * Both "user" and "token" must be present; if either is missing, !! throws before any session
 * state is stored.
 */
private fun authScreenSession(o: JsonObject) {
    val user = json.decodeFromJsonElement(User.serializer(), o["user"]!!)
    val token = o["token"]!!.jsonPrimitive.content
    // The session is stored before the auth screen is hidden.
    Store.setSession(token, user)
    Nav.setShowAuth(false)
    // A missing or non-boolean "new" counts as false, so the returning greeting is shown.
    val isNew = (o["new"]?.jsonPrimitive?.booleanOrNull ?: false)
    // Takes the first space-separated word, e.g. "Ana Maria" gives "Ana". An empty name yields ""
    // rather than throwing.
    Store.show(if (isNew) "Bem-vindo(a), ${user.name.split(" ").first()}! ✨" else "Que bom te ver de novo 👋")
}

@Composable
private fun SocialButton(txt: String, icon: ImageVector, bg: Color, fg: Color, onClick: () -> Unit) {
    // clip comes before background so the fill follows the rounded shape.
    Row(Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(18.dp)).background(bg).border(1.dp, p.line, RoundedCornerShape(18.dp)).bouncy(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        Icon(icon, null, tint = fg); Spacer(Modifier.width(10.dp))
        Text(txt, color = fg, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}
