package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// repassa o estado capturado ao handler da sheet
class SheetIndexAction(
    val scope: CoroutineScope,
    val index: Int,
    val text: String,
    val detail: String,
    val first: MutableState<Any?>,
    val second: MutableState<Any?>,
    val third: MutableState<Any?>
) : Function0<Any?> {
    /**
     * Forwards all seven captured values unchanged, so each call reruns the handler on the same
     * state objects.
     */
    override fun invoke(): Any? = sheetIndexAction(scope, index, text, detail, first, second, third)
}
