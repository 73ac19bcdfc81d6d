package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Only an accepted request shows the notice and runs Store.doSync(true); a failure shows its error.
 * The reload always runs.
 */
val acceptShareRequest: suspend (Int, MutableState<JsonObject?>, MutableState<String?>) -> Unit = { id, data, err ->
        runCatching { Api.post("share/respond", buildJsonObject { put("id", id); put("accept", true) }) }
            .onSuccess { Store.show("Adicionado às compartilhadas ✨"); Store.doSync(true) }
            .onFailure { Store.show(it.message ?: "Não foi possível aceitar o compartilhamento") }
        sharedScreenLoad(data, err)
    }
