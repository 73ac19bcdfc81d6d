package br.com.zenteria.h6notas.data

/** Sessão expirada: avisa o usuário e sai da conta sem apagar os dados locais. */
internal fun sessionExpired() {
    Store.show("Sua sessão expirou. Entre novamente.")
    // Non-destructive logout, chosen after the user has already been warned.
    Store.logout(wipe = false)
}
