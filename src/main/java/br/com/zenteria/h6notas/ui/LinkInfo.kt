package br.com.zenteria.h6notas.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality and hashing compare all four fields, including the icon and color.
 */
data class LinkInfo(val name: String, val color: Color, val icon: ImageVector, val host: String)
