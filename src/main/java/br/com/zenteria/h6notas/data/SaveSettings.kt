/*
 * Posts the current Store settings, serialized under a settings key, to me/update. Any exception
 * is discarded.
 */
package br.com.zenteria.h6notas.data

import kotlinx.serialization.json.buildJsonObject

private suspend fun saveSettings() {
    runCatching {
        Api.post("me/update", buildJsonObject {
            put("settings", json.encodeToJsonElement(Settings.serializer(), Store.settings))
        })
    }
}
