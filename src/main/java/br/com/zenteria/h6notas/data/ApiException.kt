/*
 * Error thrown by Api.raw, carrying the HTTP status or an offline flag.
 */
package br.com.zenteria.h6notas.data

/**
 * Offline failures leave status at 0; HTTP errors set the code.
 */
class ApiException(
    message: String,
    val status: Int = 0,
    val offline: Boolean = false,
) : Exception(message)
