/*
 * Sends the logout call to the server and discards any exception it throws, so the caller
 * continues either way.
 */
package br.com.zenteria.h6notas.data

private suspend fun logoutRequest() {
    runCatching { Api.post("auth/logout") }
}
