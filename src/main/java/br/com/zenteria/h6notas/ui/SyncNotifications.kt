package br.com.zenteria.h6notas.ui

import br.com.zenteria.h6notas.data.Store

private suspend fun syncNotifications() {
    // Delegates to Store.doSync with false and suspends until it returns.
    Store.doSync(false)
}
