package br.com.zenteria.h6notas.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun setLockPassword() {
    // Any failure of the post is discarded, so callers never see an error.
    runCatching { Api.post("me/lock", buildJsonObject { put("verifier", Store.lockVerifier) }) }
}
