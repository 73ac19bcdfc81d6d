/*
 * Deletes the account by posting the trimmed confirmation word and password, then logs out
 * locally; any failure only shows its message.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun deleteAccount(delWord: MutableState<String>, delPass: MutableState<String>, deleting: MutableState<Boolean>) {
                try {
                    // The word is trimmed but sent in the user's own casing, and the password is
                    // sent exactly as typed.
                    Api.post("me/delete", buildJsonObject { put("confirm", delWord.value.trim()); put("password", delPass.value) })
                    deleting.value = false
                    Store.logout(false)
                    Store.show("Conta excluída. Até logo 💜")
                } catch (e: Exception) {
                    Store.show(e.message ?: "Erro")
                }
            }
