/*
 * A zero-argument callback that holds a coroutine scope, a share id, note and folder ids and the
 * sheet's state holders. When invoked, it passes them all to sheetIndexAction and returns that
 * result. noteId and folderId are both Strings, so swapping them would still compile.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// repassa o estado capturado ao handler da sheet
class SheetIndexAction(
    val scope: CoroutineScope,
    val shareId: Int,
    val noteId: String,
    val folderId: String,
    val friends: MutableState<JsonArray?>,
    val parts: MutableState<JsonObject?>,
    val err: MutableState<String?>
) : Function0<Any?> {
    override fun invoke(): Any? = sheetIndexAction(scope, shareId, noteId, folderId, friends, parts, err)
}
