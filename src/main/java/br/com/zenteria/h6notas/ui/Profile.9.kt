package br.com.zenteria.h6notas.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.now

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

@Composable
fun NotificationsScreen() {
    val palette = p
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Null means still loading and shows the spinner. An empty list covers logged out, failed and
    // truly empty, and never returns to null in this composition.
    var list by remember { mutableStateOf<List<JsonObject>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Logged-out users skip the network entirely. The empty state below picks its wording from
        // the same login check.
        if (!Store.isLoggedIn()) { list = emptyList(); return@LaunchedEffect }
        try {
            val body = Api.get("notifications")
            // A response without "notifications" throws here and lands in the catch, so the error
            // text shows above an empty list.
            list = body["notifications"]!!.jsonArray.map { it.jsonObject }
            // Mark everything as read; a failure here is ignored
            try { Api.post("notifications/read", buildJsonObject { put("all", true) }) } catch (_: Throwable) {}
            // The unread count is reset even when the mark-read request failed, because that
            // failure is swallowed just above.
            Store.setUnread(0)
        } catch (e: Exception) { err = e.message; list = emptyList() }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
        TopBar("Notificações")
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            err?.let { Text(it, color = H6.orange) }
            // Copied into a local val so the null and empty checks below can smart-cast a
            // delegated state property.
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
                    // Data that is present but not a JSON object is treated as absent, which
                    // disables the image, the link and the id lookups.
                    val data = item["data"] as? JsonObject
                    // Order matters: a type such as "friend_update" or "share_update" matches its
                    // prefix branch first, so the "update" and "remind" branches only see types
                    // that start with neither "friend" nor "share".
                    val (icon, color) = when {
                        type.startsWith("friend") -> Icons.Rounded.PersonAdd to H6.blue
                        type.startsWith("share") -> Icons.Rounded.Group to H6.violet
                        type.contains("update") -> Icons.Rounded.EditNote to H6.orange
                        type.contains("remind") -> Icons.Rounded.Alarm to H6.coral
                        type == "broadcast" -> Icons.Rounded.AutoAwesome to H6.violet
                        else -> Icons.Rounded.AutoAwesome to H6.green
                    }
                    Row(
                        card(Modifier.fillMaxWidth(), radius = 20.dp, palette).bouncy(onClick = {
                            // Open the linked note or folder if it exists locally, else fall back by type
                            val openNoteId = data?.get("note_id")?.jsonPrimitive?.contentOrNull ?: data?.get("noteId")?.jsonPrimitive?.contentOrNull
                            val openFolderId = data?.get("folder_id")?.jsonPrimitive?.contentOrNull ?: data?.get("folderId")?.jsonPrimitive?.contentOrNull
                            when {
                                // A note id only counts if the note is present in the local store.
                                // Otherwise the folder id is tried, then the type, then the async
                                // fallback.
                                openNoteId != null && Store.notes[openNoteId] != null -> Nav.open(openNoteId)
                                openFolderId != null && Store.folders[openFolderId] != null -> Nav.push(Screen.List("folder:$openFolderId"))
                                // The back stack is cleared before switching tabs, so the shared
                                // tab opens at its root.
                                type.startsWith("friend") || type.startsWith("share") -> { Nav.stack.clear(); Nav.tab = Tab.SHARED }
                                else -> scope.launch { openNotificationFallback() }
                            }
                        }).padding(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(Modifier.size(40.dp).clip(RoundedCornerShape(13.dp)).background(color), contentAlignment = Alignment.Center) {
                            Icon(icon, null, tint = Color.White)
                        }
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(item["title"]?.jsonPrimitive?.contentOrNull ?: "", color = palette.text, fontWeight = FontWeight.Bold)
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
                            // Only values starting with "http" (which includes "https") get a
                            // button. Other schemes are not offered to ACTION_VIEW.
                            data?.get("url")?.jsonPrimitive?.contentOrNull
                                ?.takeIf { it.startsWith("http") }
                                ?.let { link ->
                                    Box(Modifier.padding(top = 8.dp)) {
                                        SoftButton("Abrir link", icon = Icons.Rounded.OpenInNew) {
                                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                                        }
                                    }
                                }
                            // A missing or non-numeric timestamp is shown relative to the current
                            // time.
                            Text(PtDate.relative(item["created_at"]?.jsonPrimitive?.longOrNull ?: now()), color = palette.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                        }
                        // The dot appears only when "read" is explicitly false. A missing or
                        // non-boolean value shows nothing.
                        if (item["read"]?.jsonPrimitive?.booleanOrNull == false) {
                            Box(Modifier.padding(top = 6.dp).size(9.dp).background(H6.coral, CircleShape))
                        }
                    }
                }
            }
        }
    }
}
