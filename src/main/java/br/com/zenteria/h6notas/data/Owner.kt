package br.com.zenteria.h6notas.data

import kotlinx.serialization.Serializable

/** Dono de um item: id, nome, @username e foto. */
@Serializable
data class Owner(
    val id: Int = 0,
    val name: String = "",
    val username: String? = null,
    val avatar: String? = null,
)
