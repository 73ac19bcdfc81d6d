package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The notice tells whether the request went through (a failure shows its error); the reload always
 * runs.
 */
val acceptFriendRequest: suspend (Int, MutableState<JsonObject?>, MutableState<String?>) -> Unit = { id, data, err ->
        runCatching { Api.post("friends/respond", buildJsonObject { put("id", id); put("accept", true) }) }
            .onSuccess { Store.show("Agora vocês são amigos 🎉") }
            .onFailure { Store.show(it.message ?: "Não foi possível aceitar o convite") }
        sharedScreenLoad(data, err)
    }
