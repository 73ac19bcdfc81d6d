/*
 * Describes a user account decoded by kotlinx.serialization; only id and name must be present, and
 * any other missing key decodes to null or false.
 */
package br.com.zenteria.h6notas.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three properties read snake_case keys through SerialName, and the rest match their Kotlin names.
 */
@Serializable
data class User(
    val id: Int,
    val name: String,
    val username: String? = null,
    val avatar: String? = null,
    val bio: String? = null,
    val email: String? = null,
    @SerialName("email_verified") val emailVerified: Boolean = false,
    val settings: Settings? = null,
    @SerialName("has_password") val hasPassword: Boolean = false,
    val apple: Boolean = false,
    val google: Boolean = false,
    @SerialName("api_token") val apiToken: String? = null
)
