/*
 * Draws the rounded person-remove icon, tinted with the palette's muted colour.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PersonRemoveIcon(pal: Palette) {
    // A null content description marks the icon as decorative for accessibility services.
    Icon(Icons.Rounded.PersonRemove, null, tint = pal.muted)
}
