package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// repassa o estado capturado ao handler da sheet
class SheetListAction(
    val scope: CoroutineScope,
    val selected: SnapshotStateList<Int>,
    val noteId: String,
    val folderId: String,
    val perm: MutableState<String>,
    val friends: MutableState<JsonArray?>,
    val parts: MutableState<JsonObject?>,
    val err: MutableState<String?>
) : Function0<Any?> {
    /**
     * Carries the selection and the permission too; the argument order has to match
     * sheetListAction's parameters.
     */
    override fun invoke(): Any? = sheetListAction(scope, selected, noteId, folderId, perm, friends, parts, err)
}
