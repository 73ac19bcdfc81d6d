/*
 * Click callback that, when invoked, stores this block's id in the shared nullable state holder.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState

import br.com.zenteria.h6notas.data.Block

internal class BlockLinkClick(private val block: Block, private val linkFor: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        linkFor.value = block.id
    }
}
