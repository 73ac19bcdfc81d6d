/*
 * Click callback that pushes a list screen filtered by "folder:" plus the captured folder's id.
 */
package br.com.zenteria.h6notas.ui

import br.com.zenteria.h6notas.data.Folder

internal class HomeFolderOpener(private val folder: Folder) : () -> Unit {
    override fun invoke() {
        Nav.push(Screen.List("folder:" + folder.id))
    }
}
