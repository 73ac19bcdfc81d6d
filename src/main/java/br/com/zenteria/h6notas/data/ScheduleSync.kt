/*
 * Waits delayMs milliseconds, then calls Store.doSync(false).
 */
package br.com.zenteria.h6notas.data

import kotlinx.coroutines.delay

suspend fun scheduleSync(delayMs: Long) {
    delay(delayMs)
    Store.doSync(false)
}
