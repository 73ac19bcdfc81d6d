/*
 * Click callback that opens the menu sheet for the captured folder's id.
 */
package br.com.zenteria.h6notas.ui

import br.com.zenteria.h6notas.data.Folder

internal class HomeFolderMenuOpener(private val folder: Folder) : () -> Unit {
    override fun invoke() {
        Nav.sheet = Sheet.FolderMenu(folder.id)
    }
}
