package br.com.zenteria.h6notas.ui

import br.com.zenteria.h6notas.data.Store

private suspend fun syncNotifications() {
    // Delegates to Store.doSync with false and suspends until it returns.
    Store.doSync(false)
}

/** Notificação cuja nota/pasta ainda não está no aparelho: sincroniza e então abre a que chegou. */
internal suspend fun openNotificationFallback(noteId: String?, folderId: String?) {
    syncNotifications()
    if (noteId != null && Store.notes[noteId] != null) Nav.open(noteId)
    else if (folderId != null && Store.folders[folderId] != null) Nav.push(Screen.List("folder:$folderId"))
}
