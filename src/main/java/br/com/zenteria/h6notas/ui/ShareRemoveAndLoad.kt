/*
 * Removes the share with id `sid`, then reloads the note's share-sheet data into `friends`,
 * `parts` and `err`.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import br.com.zenteria.h6notas.data.Api
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun removeShareAndLoad(
    sid: Int,
    noteId: String,
    folderId: String,
    friends: MutableState<JsonArray?>,
    parts: MutableState<JsonObject?>,
    err: MutableState<String?>
) {
    // runCatching drops any failure of the remove call, so the reload below still runs and shows
    // the server's current state.
    runCatching {
        Api.post("share/remove", buildJsonObject { put("id", sid) })
    }
    loadShareSheet(noteId, folderId, friends, parts, err)
}
