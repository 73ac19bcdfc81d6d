package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import br.com.zenteria.h6notas.data.Api
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Removes the friend, ignoring any failure, then reloads the screen data.
internal suspend fun removeFriend(rid: Int, data: MutableState<JsonObject?>, err: MutableState<String?>) {
    // Errors are discarded so the reload below always runs and shows what the server actually
    // holds.
    try { Api.post("friends/remove", buildJsonObject { put("id", rid) }) } catch (_: Throwable) {}
    sharedScreenLoad(data, err)
}
