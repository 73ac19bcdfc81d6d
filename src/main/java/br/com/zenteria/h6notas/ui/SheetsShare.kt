/*
 * Builds the sheet that shares one note or folder with friends. It loads the friend list and the
 * current participants, lets the user tick friends and pick view or edit permission, then invites
 * them or removes an existing participant. loadShareSheet fills three MutableState holders
 * (friends, participants, error) that ShareSheet creates with remember and reads while composing,
 * so each reload redraws the sheet. The lower-case helpers launch their work on the sheet's
 * coroutine scope and are handed the same three holders. A signed-out user only sees a sign-in
 * prompt, and nothing is loaded.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Dados do sheet de compartilhar: amigos (GET friends → "friends") e participantes da nota ou pasta
 * (GET share/list &note_id=<id> | &folder_id=<id> → {"participants":[{id,user,permission,status}]}).
 */
suspend fun loadShareSheet(
    noteId: String?,
    folderId: String?,
    friends: MutableState<JsonArray?>,
    parts: MutableState<JsonObject?>,
    err: MutableState<String?>,
) {
    // Friends are fetched before the participant list. If either request throws, its message goes
    // to err and anything already assigned stays, so friends can be updated while parts keeps its
    // old value.
    try {
        friends.value = Api.get("friends")["friends"]?.jsonArray
        // A non-empty noteId wins; otherwise the folder query is sent. For example, noteId "" and
        // folderId "12" give "&folder_id=12". The whole response object is kept, and ShareSheet
        // later reads its "participants" array.
        parts.value = Api.get("share/list", if (!noteId.isNullOrEmpty()) "&note_id=$noteId" else "&folder_id=$folderId")
        // Cleared only after both requests succeed, so a stale error disappears on a good reload.
        err.value = null
    } catch (e: Exception) {
        err.value = e.message
    }
}

// Remover participante (SheetIndexAction); noteId ou folderId vazio quando o sheet é da outra.
fun sheetIndexAction(
    scope: CoroutineScope, shareId: Int, noteId: String, folderId: String,
    friends: MutableState<JsonArray?>, parts: MutableState<JsonObject?>, err: MutableState<String?>,
): Any? = scope.launch { removeShareAndLoad(shareId, noteId, folderId, friends, parts, err) }

// Convidar os selecionados (SheetListAction) com a permissão escolhida.
fun sheetListAction(
    scope: CoroutineScope, selected: SnapshotStateList<Int>, noteId: String, folderId: String,
    perm: MutableState<String>, friends: MutableState<JsonArray?>, parts: MutableState<JsonObject?>, err: MutableState<String?>,
): Any? = scope.launch {
    // Empty ids become null here, reversing ShareSheet's null-to-"" step. The invite task
    // therefore gets null for whichever side the sheet is not about. The task is built and invoked
    // at once inside the launched coroutine.
    ShareInviteTask(selected, noteId.ifEmpty { null }, folderId.ifEmpty { null }, perm, friends, parts, err)()
}

// Compartilhar nota ou pasta com amigos.
@Composable
internal fun ShareSheet(s: Sheet.Share) {
    val p = P
    val scope = rememberCoroutineScope()
    // New invites start with "view" permission. The two chips below switch it between "view" and
    // "edit".
    val perm = remember { mutableStateOf("view") }
    val friends = remember { mutableStateOf<JsonArray?>(null) }
    val parts = remember { mutableStateOf<JsonObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // Holds the user ids of ticked friends. It is a snapshot list, so toggling a row recomposes
    // both the rows and the button label.
    val selected = remember { mutableStateListOf<Int>() }
    // The action helpers take plain strings, so a missing note or folder id becomes "".
    val note = s.note ?: ""; val folder = s.folder ?: ""
    SheetTitle(if (s.note != null) "Compartilhar nota" else "Compartilhar pasta")
    // Signed-out users get a sign-in prompt. The early return also skips the LaunchedEffect, so no
    // friends or share requests are sent.
    if (!Store.isLoggedIn()) {
        Text("Crie sua conta para compartilhar e editar junto com amigos.", Modifier.padding(bottom = 12.dp), color = p.text2)
        GradientButton("Entrar ou criar conta") { Nav.sheet = null; Nav.showAuth = true }
        return
    }
    // Keyed on the sheet value: opening the sheet for another note or folder reruns the load, but
    // recomposing the same sheet does not.
    LaunchedEffect(s) { loadShareSheet(s.note, s.folder, friends, parts, err) }
    err.value?.let { ErrorBox(it) }
    // Until the first load finishes, both lists fall back to empty arrays, so the empty-friends
    // hint shows until data arrives.
    val fs = friends.value ?: JsonArray(emptyList())
    val ps = parts.value?.get("participants")?.jsonArray ?: JsonArray(emptyList())
    Text("Amigos", Modifier.padding(bottom = 6.dp), color = p.muted, fontWeight = FontWeight.Bold)
    if (fs.isEmpty()) Text("Adicione amigos na aba Compartilhadas para convidá-los.", color = p.muted, fontSize = 13.sp)
    fs.forEach { f ->
        val u = f.jsonObject["user"]?.jsonObject ?: return@forEach
        val uid = u["id"]?.jsonPrimitive?.intOrNull ?: return@forEach
        // Tapping a row removes the id if it is ticked and adds it if not. "Selecionado" shows as
        // the subtitle while ticked.
        val on = uid in selected
        PersonRow(u, if (on) "Selecionado" else null, { if (on) selected.remove(uid) else selected.add(uid) }) {
            Icon(if (on) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked, null, tint = if (on) H6.violet else p.muted)
        }
    }
    Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Chip("Pode ver", null, perm.value == "view") { perm.value = "view" }
        Chip("Pode editar", null, perm.value == "edit") { perm.value = "edit" }
    }
    // Disabled with nothing ticked; otherwise shows the count, so three ticked friends read
    // "Convidar (3)".
    GradientButton(if (selected.isEmpty()) "Convidar" else "Convidar (${selected.size})", enabled = selected.isNotEmpty()) {
        SheetListAction(scope, selected, note, folder, perm, friends, parts, err)()
    }
    if (ps.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Text("Com acesso", Modifier.padding(bottom = 6.dp), color = p.muted, fontWeight = FontWeight.Bold)
        ps.forEach { e ->
            val o = e.jsonObject
            // The remove action gets the participant's own id, not the user id.
            val sid = o["id"]?.jsonPrimitive?.intOrNull ?: return@forEach
            // Accepts either a "permission" or a "perm" key. Only the exact value "edit" means
            // edit access; anything else, including a missing key, reads as view. A "pending"
            // status appends a marker, so edit plus pending reads "Pode editar · pendente".
            val label = (if ((o["permission"] ?: o["perm"])?.jsonPrimitive?.contentOrNull == "edit") "Pode editar" else "Pode ver") +
                (if (o["status"]?.jsonPrimitive?.contentOrNull == "pending") " · pendente" else "")
            // With no nested user object, the participant object itself supplies name, username
            // and avatar. The row's own click does nothing; only the trailing button acts.
            PersonRow(o["user"]?.jsonObject ?: o, label, {}) {
                IconButton(onClick = { SheetIndexAction(scope, sid, note, folder, friends, parts, err)() }) { PersonRemoveIcon(p) }
            }
        }
    }
}

// Linha de pessoa: name/username/avatar de um objeto JSON.
@Composable
private fun PersonRow(u: JsonObject, sub: String?, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    val p = P
    val name = u["name"]?.jsonPrimitive?.contentOrNull
    Row(Modifier.fillMaxWidth().bouncy(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(name, u["avatar"]?.jsonPrimitive?.contentOrNull, 38.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(name ?: "", color = p.text, fontWeight = FontWeight.Bold)
            // Joins only the parts present. Username plus subtitle gives "@ana · Pode ver", a
            // missing username leaves just the subtitle, and both missing leave an empty line.
            Text(listOfNotNull(u["username"]?.jsonPrimitive?.contentOrNull?.let { "@$it" }, sub).joinToString(" · "), color = p.muted, fontSize = 12.sp)
        }
        trailing()
    }
}
