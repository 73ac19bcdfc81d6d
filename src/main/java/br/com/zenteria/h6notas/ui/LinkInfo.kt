/*
 * Builds the data for a link card from a raw URL string. It extracts the host, checks it against a
 * short list of known services for a name, color and icon, and otherwise uses the host itself as
 * the name with the generic link icon.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * `host` is kept separately from `name`, so the card can show the domain even when `name` is a
 * service label such as "GitHub".
 */
data class LinkInfo(val name: String, val color: Color, val icon: ImageVector, val host: String)

/** Cartão de link: serviços conhecidos ganham nome, cor e ícone; os demais, o domínio. */
internal fun linkInfo(url: String): LinkInfo {
    val host = runCatching { java.net.URI(url.trim()).host }.getOrNull()?.removePrefix("www.") ?: url
    return when {
        "youtube." in host || host == "youtu.be" -> LinkInfo("YouTube", Color(0xFFFF0033), Icons.Rounded.PlayCircle, host)
        "github." in host -> LinkInfo("GitHub", Color(0xFF24292F), Icons.Rounded.Code, host)
        "drive.google." in host || "docs.google." in host -> LinkInfo("Google Drive", H6.green, Icons.Rounded.Description, host)
        "figma." in host -> LinkInfo("Figma", H6.pink, Icons.Rounded.Palette, host)
        "spotify." in host -> LinkInfo("Spotify", H6.green, Icons.Rounded.MusicNote, host)
        "instagram." in host -> LinkInfo("Instagram", H6.pink, Icons.Rounded.PhotoCamera, host)
        "maps." in host || "/maps" in url -> LinkInfo("Mapa", H6.blue, Icons.Rounded.Place, host)
        else -> LinkInfo(host.ifEmpty { "Link" }, H6.violet, Icons.Rounded.Link, host)
    }
}
