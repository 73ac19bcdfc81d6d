package br.com.zenteria.h6notas.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun setLockPassword() {
    // A failure of the post reaches the caller as an ApiException, so it is not taken as saved.
    Api.post("me/lock", buildJsonObject { put("verifier", Store.lockVerifier) })
}
