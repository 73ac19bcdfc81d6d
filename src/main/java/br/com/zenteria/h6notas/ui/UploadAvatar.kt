/*
 * Uploads a picked photo as the user's avatar. A logged-out user gets only a message. Otherwise
 * the image is encoded off the main thread, posted as a data URL, and the returned avatar is saved
 * into the user.
 */
package br.com.zenteria.h6notas.ui

import android.net.Uri
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal suspend fun uploadAvatar(context: android.content.Context, uri: Uri) {
    if (!Store.isLoggedIn()) { Store.show("Entre na sua conta para ter foto de perfil"); return }
    Store.show("Enviando foto…")
    try {
        val dataUrl = kotlinx.coroutines.withContext(Dispatchers.IO) { encodeAvatar(context, uri) }
        // The encoder already returns bare base64, so the data-URL prefix is added here.
        val resp = Api.post("me/avatar", buildJsonObject { put("image", "data:image/jpeg;base64,$dataUrl") })
        // If the response has no avatar field, the avatar becomes null. If there is no user,
        // nothing changes.
        Store.user = Store.user?.copy(
            avatar = resp["avatar"]?.jsonPrimitive?.contentOrNull)
        Store.saveMeta()
        Store.show("Foto atualizada 📸")
    } catch (e: Exception) { Store.show(e.message ?: "Não foi possível enviar") }
}
