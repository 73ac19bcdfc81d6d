/*
 * Sends one share request that invites the selected user ids to a note, a folder or both with the
 * chosen permission. It then clears the selection and calls loadShareSheet with the same ids and
 * state holders, and syncs the store. An exception at any step becomes a toast with its message.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Invite the [selected] users to the note or folder, then reload the sheet. */
class ShareInviteTask(
    private val selected: SnapshotStateList<Int>,
    private val noteId: String?,
    private val folderId: String?,
    private val perm: MutableState<String>,
    private val friends: MutableState<JsonArray?>,
    private val parts: MutableState<JsonObject?>,
    private val err: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            val body = buildJsonObject {
                // Only non-null ids are sent, so if both are null the body has neither key.
                if (noteId != null) put("note_id", noteId)
                if (folderId != null) put("folder_id", folderId)
                put("permission", perm.value)
                put("user_ids", buildJsonArray { selected.forEach { add(it) } })
            }
            Api.post("share", body)
            Store.show("Convite enviado 💌")
            // The selection is cleared only after the post succeeds, so a failed invite keeps the
            // picks for a retry.
            selected.clear()
            loadShareSheet(noteId, folderId, friends, parts, err)
            Store.sync()
        } catch (e: Exception) {
            Store.show(e.message ?: "Erro")
        }
    }
}
