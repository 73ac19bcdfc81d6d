/*
 * Wraps FormatBar as a composable slot taking an AnimatedVisibilityScope, wiring its two callbacks
 * to the shared askLink flag and to editor focus.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/** Barra de formatação exibida dentro do AnimatedVisibility do editor. */
internal class FormatBarSlot(
    private val state: EditorState,
    private val focusManager: FocusManager,
    private val askLink: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        FormatBar(state, {
                // Only raises the shared flag; whoever owns askLink reacts on recomposition.
                askLink.value = true
            }, {
                focusManager.clearFocus()
                state.currentId = null
            })
    }
}
