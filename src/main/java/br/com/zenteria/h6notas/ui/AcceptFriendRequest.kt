package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * runCatching swallows request errors, so the notice and reload always run.
 */
val acceptFriendRequest: suspend (Int, MutableState<JsonObject?>, MutableState<String?>) -> Unit = { id, data, err ->
        runCatching { Api.post("friends/respond", buildJsonObject { put("id", id); put("accept", true) }) }
        Store.show("Agora vocês são amigos 🎉")
        sharedScreenLoad(data, err)
    }
