package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Request errors are ignored; Store.doSync(true) runs before the reload even when the request
 * fails.
 */
val acceptShareRequest: suspend (Int, MutableState<JsonObject?>, MutableState<String?>) -> Unit = { id, data, err ->
        runCatching { Api.post("share/respond", buildJsonObject { put("id", id); put("accept", true) }) }
        Store.show("Adicionado às compartilhadas ✨")
        Store.doSync(true)
        sharedScreenLoad(data, err)
    }
