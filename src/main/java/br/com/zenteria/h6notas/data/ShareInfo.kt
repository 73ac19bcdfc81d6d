/*
 * Serializable share record pairing an owner with a permission string.
 */
package br.com.zenteria.h6notas.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults, so permission becomes "view".
 */
@Serializable
data class ShareInfo(
    val owner: Owner = Owner(),
    val permission: String = "view"
)
