package br.com.zenteria.h6notas.ui

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun BroadcastPopup() {
    val palette = p
    val context = LocalContext.current
    val itemState = remember { mutableStateOf<JsonObject?>(null) }
    val loggedIn = Store.isLoggedIn()
    val locked = Store.appLocked
    
    // Check if we should show popup
    LaunchedEffect(loggedIn, locked) {
        // Re-reads the store instead of the keys so the effect acts on current state, and returns
        // early while a popup is already held so it is not fetched again.
        if (!Store.isLoggedIn() || Store.appLocked || getPopupItem(itemState) != null) return@LaunchedEffect
        
        // If login or lock state changes during this wait, the effect is cancelled and restarted,
        // so no request is sent for the old state.
        delay(1200)
        
        // Any failure, or a missing or non-object "notification", stores null and no popup is
        // shown.
        setPopupItem(itemState, runCatching {
            Api.get("broadcast/latest")["notification"] as? JsonObject
        }.getOrNull())
    }

    // Nothing is drawn until an item is held.
    val popup = getPopupItem(itemState) ?: return
    val data = popup["data"] as? JsonObject
    
    // Back press or tapping outside closes through the same path as the buttons.
    Dialog(onDismissRequest = { closePopup(popup, itemState) }) {
        val modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(30.dp))
            .background(palette.surface)
            .padding(20.dp)
        Column(
            modifier = modifier,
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
            // A null, empty or whitespace-only body is hidden.
            if (!body.isNullOrBlank()) {
                Text(body, color = palette.text2, fontSize = 15.sp)
            }
            
            // Open button if there's a URL
            val url = data?.get("url")?.jsonPrimitive?.contentOrNull
            // The "http" prefix check also accepts "https"; any other scheme gets no Open button.
            if (url != null && url.startsWith("http")) {
                // Opens the link, then closes the popup.
                val onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(intent)
                    closePopup(popup, itemState)
                    Unit
                }
                GradientButton("Abrir", icon = Icons.Rounded.OpenInNew, onClick = onClick)
            }
            
            // Close button
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                val onClick = {
                    closePopup(popup, itemState)
                    Unit
                }
                SoftButton("Fechar", palette.text2, onClick = onClick)
            }
        }
    }
}
