/*
 * Declines a friend request by posting accept false to friends/respond, then reloads the shared
 * screen state.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import br.com.zenteria.h6notas.data.Api
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * No notice either way: a failed post is ignored and the reload still runs.
 */
val declineFriendRequest: suspend (Int, MutableState<JsonObject?>, MutableState<String?>) -> Unit = { id, data, err ->
        runCatching { Api.post("friends/respond", buildJsonObject { put("id", id); put("accept", false) }) }
        sharedScreenLoad(data, err)
    }
