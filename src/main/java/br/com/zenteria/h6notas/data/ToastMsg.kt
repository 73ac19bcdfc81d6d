/*
 * Holds one toast message; the nanoTime default id keeps otherwise equal messages unequal.
 */
package br.com.zenteria.h6notas.data

data class ToastMsg(
    val text: String,
    val icon: String = "sparkle",
    val action: String? = null,
    val onAction: (() -> Unit)? = null,
    val id: Long = System.nanoTime(),
)
