package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

private fun broadcastPopupValue(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun setBroadcastPopupValue(state: MutableState<JsonObject?>, value: JsonObject?) {
    state.value = value
}

// Hides the popup, then marks its notification as read in the background; failures are ignored.
private fun closeBroadcastPopup(item: JsonObject, state: MutableState<JsonObject?>) {
    // A missing id, or one that is not an integer, yields null, and then no read request is sent.
    val id = item["id"]?.jsonPrimitive?.intOrNull
    // Cleared before the request is launched, so the popup closes at once and stays closed
    // whatever the network call does.
    setBroadcastPopupValue(state, null)
    if (id != null) {
        Store.scope.launch {
            // For id 42 the body is {"ids":[42]}, a one-element list.
            val payload = buildJsonObject {
                put("ids", buildJsonArray { add(JsonPrimitive(id)) })
            }
            runCatching { Api.post("notifications/read", payload) }
        }
    }
}

private fun setAuthText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSharedObject(state: MutableState<JsonObject?>, value: JsonObject?): Unit {
    state.value = value
}

private fun setSharedText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSettingsText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNotificationsList(state: MutableState<List<JsonObject>>, value: List<JsonObject>) {
    state.value = value
}

private fun setNotificationsText(state: MutableState<String>, value: String): Unit {
    state.value = value
}
