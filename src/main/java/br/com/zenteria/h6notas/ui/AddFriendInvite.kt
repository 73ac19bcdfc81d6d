/*
 * Sends a friend invite for the trimmed text in `who`, then shows the server's `message` (or a
 * default confirmation) and closes the current sheet by clearing Nav.sheet. Any exception's
 * message goes to `err` instead.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

suspend fun addFriendInvite(busy: MutableState<Boolean>, who: MutableState<String>, err: MutableState<String?>) {
    busy.value = true
    try {
        val res = Api.post(
            "friends/invite",
            buildJsonObject { put("who", who.value.trim()) },
        )
        val message = res["message"]
            ?.jsonPrimitive?.contentOrNull
        Store.show(message ?: "Convite enviado!")
        Nav.sheet = null
    } catch (e: Exception) {
        err.value = e.message
    }
    // This runs after the catch, so `busy` is cleared on success and after a caught failure.
    busy.value = false
}
