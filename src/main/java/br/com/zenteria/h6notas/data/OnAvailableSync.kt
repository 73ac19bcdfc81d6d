/*
 * Marks Store as online. Only on a change from offline to online does it show a notice and start a
 * sync.
 */
package br.com.zenteria.h6notas.data

private fun onAvailableSync() {
    val wasOnline = Store.online
    Store.online = true
    if (!wasOnline) {
        Store.show("Conexão restabelecida — sincronizando…")
        Store.sync()
    }
}
