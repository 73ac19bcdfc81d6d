/*
 * Posts the edited username, decodes the returned user into Store.user, then calls Store.saveMeta,
 * shows a confirmation and clears Nav.sheet. Any exception instead shows its message, or "Erro" if
 * it has none.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState

import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.User
import br.com.zenteria.h6notas.data.json

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UsernameUpdate(private val username: MutableState<String>) {
  suspend fun update() {
    try {
      // A reply with no "user" field throws and reaches the catch below.
      val res = Api.post("me/update", buildJsonObject { put("username", username.value) })
      Store.user = json.decodeFromJsonElement(
        User.serializer(),
        res["user"]!!,
      )
      // These steps run only after decoding succeeds, so a failed request leaves the stored user
      // and the sheet as they were.
      Store.saveMeta()
      Store.show("@ atualizado \u2728")
      Nav.sheet = null
    } catch (e: Exception) {
      Store.show(e.message ?: "Erro")
    }
  }
}
