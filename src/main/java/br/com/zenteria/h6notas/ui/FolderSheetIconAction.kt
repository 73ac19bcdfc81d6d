/*
 * Tap handler that selects its icon by writing its own name into the shared `icon` state.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState

class FolderSheetIconAction(
    private val name: String,
    private val icon: MutableState<String>
) : () -> Unit {
    override fun invoke() { icon.value = name }
}
