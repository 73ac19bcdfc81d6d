/*
 * Runs a sync now, passing full straight to Store.doSync.
 */
package br.com.zenteria.h6notas.data

suspend fun sync(full: Boolean) {
    Store.doSync(full)
}
