package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import br.com.zenteria.h6notas.data.Api
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Declines the share, ignoring any failure, then reloads the screen data.
internal suspend fun declineShareRequest(id: Int, data: MutableState<JsonObject?>, err: MutableState<String?>) {
    // accept is always false, so this only declines; any failure is swallowed so the reload still
    // runs.
    try { Api.post("share/respond", buildJsonObject { put("id", id); put("accept", false) }) } catch (_: Throwable) {}
    sharedScreenLoad(data, err)
}
