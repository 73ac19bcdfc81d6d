package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.serialization.json.JsonObject

// Loads the friends data for the shared screen; errors are kept as a message.
suspend fun sharedScreenLoad(friends: MutableState<JsonObject?>, error: MutableState<String?>) {
    // When logged out this returns without touching either state, so earlier friends data and
    // error messages stay as they were.
    if (!Store.isLoggedIn()) return
    // Success clears any earlier error. On failure friends keeps its last value, and error can
    // still end up null if the exception carries no message.
    try { friends.value = Api.get("friends"); error.value = null }
    catch (e: Exception) { error.value = e.message }
}

@Composable
private fun InviteRow(name: String?, avatarUrl: String?, subtitle: String, onAccept: () -> Unit, onReject: () -> Unit) {
    val pal = p
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp)
            .glass(22.dp, pal).padding(12.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(name, avatarUrl, 42.dp)
        // The weight lets the name column take the leftover width, keeping the reject and accept
        // buttons pinned to the end.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // A null name shows as empty text.
            Text(name ?: "", color = pal.text, fontWeight = FontWeight.Bold); Text(subtitle, color = pal.text2, fontSize = 13.sp)
        }
        IconButton(onClick = onReject) { Icon(Icons.Rounded.Close, "Recusar", tint = pal.muted) }
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(H6.gradient)
                .bouncy(onClick = onAccept), contentAlignment = Alignment.Center
        ) { Icon(Icons.Rounded.Check, "Aceitar", tint = Color.White) }
    }
}
