package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zenteria.h6notas.data.Store
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Shared notes and folders, pending invites and the friends list.
@Composable
fun SharedScreen() {
    val p = P
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf(null as JsonObject?) }
    val err = remember { mutableStateOf(null as String?) }
    // Keyed on the login state, so the shared data reloads when the user logs in or out.
    LaunchedEffect(Store.isLoggedIn()) { sharedScreenLoad(data, err) }
    val xs = Store.query("shared")
    // Only top-level shared folders are listed: a shared folder whose parent is also shared is
    // skipped, so it is not shown twice. Folders in the trash or purged are left out.
    val mySharedFolders = Store.folders.values.filter { folder -> folder.shared != null && folder.deletedAt == null && !folder.purged && (folder.parentId == null || Store.folders[folder.parentId]?.shared == null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 120.dp)) {
        TopBar("Compartilhadas", false) { }
        Column(Modifier.padding(horizontal = 20.dp)) {
            if (!Store.isLoggedIn()) {
                EmptyState(Icons.Rounded.Group, "Notas em equipe", "Crie sua conta para adicionar amigos e editar notas juntos, com aviso a cada atualização.", "Entrar ou criar conta", { Nav.showAuth = true })
            } else {
            // A load error does not hide content. Local notes and folders still render below this
            // banner.
            if (err.value != null) {
                       Text("Offline: mostrando o que já está salvo neste aparelho.", color = H6.orange, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            }
            // Before the first load, or when it fails, data is null and every list falls back to
            // empty. The sections then hide instead of crashing.
            val pending = data.value?.get("share_requests")?.jsonArray ?: JsonArray(listOf())
            val incoming = data.value?.get("incoming")?.jsonArray ?: JsonArray(listOf())
            if (pending.isNotEmpty() || incoming.isNotEmpty()) {
                SectionHeader("Convites")
                for (f in incoming) {
                            // Every incoming entry must carry "user" and an integer "request_id".
                            // The non-null assertions throw and break the screen otherwise.
                            val fo = f.jsonObject;val u = fo["user"]!!.jsonObject;val reqId = fo["request_id"]!!.jsonPrimitive.int
                            InviteRow(u["name"]?.jsonPrimitive?.contentOrNull, u["avatar"]?.jsonPrimitive?.contentOrNull, "quer ser seu amigo(a) no H6NOTAS", { acceptFriendRequest(scope, reqId, data, err) }, { declineFriendRequest(scope, reqId, data, err) })
                }
                // The loop variable p shadows the palette p inside this loop only.
                for (p in pending) {
                            // Only the type "folder" reads as a folder. Any other or missing type
                            // is worded as a note.
                            val po = p.jsonObject;val sh = po["from"]!!.jsonObject;val shId = po["id"]!!.jsonPrimitive.int;val what = if (po["type"]?.jsonPrimitive?.content == "folder") "a pasta" else "a nota"
                            InviteRow(sh["name"]?.jsonPrimitive?.contentOrNull, sh["avatar"]?.jsonPrimitive?.contentOrNull, "compartilhou $what “${po["name"]?.jsonPrimitive?.contentOrNull.orEmpty()}”", { acceptShareRequest(scope, shId, data, err) }, { declineShareRequest(scope, shId, data, err) })
                }
            }
            if (mySharedFolders.isNotEmpty()) {
                SectionHeader("Pastas compartilhadas")
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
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
            // "Ver todas" appears only when there is something to open. The full list lives on the
            // "shared" screen.
            SectionHeader("Notas compartilhadas", if (xs.isNotEmpty()) "Ver todas" else null, { Nav.push(Screen.List("shared")) })
            if (xs.isEmpty()) EmptyState(Icons.Rounded.Forum, "Nada compartilhado ainda", "Segure uma nota e toque em Compartilhar para editar junto com amigos.")
            // At most the first 12 shared notes are shown here.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { xs.take(12).forEach { n -> NoteRow(n, onMore = { Nav.sheet = Sheet.NoteMenu(n.id) }, onClick = { Nav.open(n.id) }) } }
            val friends = data.value?.get("friends")?.jsonArray ?: JsonArray(listOf())
            val outgoing = data.value?.get("outgoing")?.jsonArray ?: JsonArray(listOf())
            SectionHeader("Amigos (" + friends.size + ")", "Adicionar", { Nav.sheet = Sheet.AddFriend })
            Column(Modifier.card(22.dp, p)) {
                for (f in friends) {
                    // The friendship's request_id is the id passed to removeFriend.
                    val fo = f.jsonObject;val u = fo["user"]!!.jsonObject;val fid = fo["request_id"]!!.jsonPrimitive.int
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(u["name"]?.jsonPrimitive?.contentOrNull, u["avatar"]?.jsonPrimitive?.contentOrNull, 40.dp)
                        Column(Modifier.weight(1f).padding(start = 12.dp)) { Text(u["name"]?.jsonPrimitive?.contentOrNull ?: "", color = p.text, fontWeight = FontWeight.Bold); Text("@" + (u["username"]?.jsonPrimitive?.contentOrNull ?: ""), color = p.muted, fontSize = 12.sp) }
                        IconButton(onClick = { Nav.confirm("Remover amigo?", "Vocês deixarão de ser amigos. Os compartilhamentos existentes continuam até serem removidos.", "Remover", { removeFriend(scope, fid, data, err) }) }) { removeFriendIcon(p) }
                    }
                }
                for (f in outgoing) {
                    // Outgoing invites only need "user". No avatar is shown, so Avatar gets null.
                    val u = f.jsonObject["user"]!!.jsonObject
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(u["name"]?.jsonPrimitive?.contentOrNull, null, 40.dp)
                        Column(Modifier.weight(1f).padding(start = 12.dp)) { Text(u["name"]?.jsonPrimitive?.contentOrNull ?: "", color = p.text, fontWeight = FontWeight.Bold); Text("Convite enviado · aguardando", color = H6.orange, fontSize = 12.sp) }
                    }
                }
                // The invite hint replaces an empty card only when there are neither friends nor
                // pending outgoing invites.
                if (friends.isEmpty() && outgoing.isEmpty()) Text("Convide alguém pelo e-mail ou @ — a pessoa recebe um convite para confirmar.", color = p.muted, modifier = Modifier.padding(16.dp))
            }
            }
        }
    }
}
