package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

// repassa o estado capturado ao handler da sheet
class SheetListAction(
    val scope: CoroutineScope,
    val list: SnapshotStateList<Any?>,
    val text: String,
    val detail: String,
    val first: MutableState<Any?>,
    val second: MutableState<Any?>,
    val third: MutableState<Any?>,
    val fourth: MutableState<Any?>
) : Function0<Any?> {
    /**
     * Carries a list and a fourth state too; the argument order has to match sheetListAction's
     * parameters.
     */
    override fun invoke(): Any? = sheetListAction(scope, list, text, detail, first, second, third, fourth)
}
