/*
 * Turns persisted color and icon names into a fixed palette of Compose `Color` values and Material
 * `ImageVector` icons. `colorNames` and `folderIcons` list the names offered as choices. `color`
 * and `icon` map a stored string back to its value and return a default for null or unknown names,
 * so any stored string still renders. `colorLabels` gives Portuguese display labels keyed by the
 * same names. Everything is immutable and is built once, the first time the object is accessed.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Church
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.Flight
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Work
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Tabelas de cor/ícone: cada nome persistido vira uma cor ou um ícone Material correspondente.
 */
object H6 {

    /**
     * `color("violet")` goes to the else branch and returns a different value from this constant.
     * This constant is used by `gradient` and by `linkInfo`.
     */
    val violet = Color(0xFF6B4EFF)
    val violet2 = Color(0xFF8A5CFF)
    val blue = Color(0xFF3D8BFF)
    val orange = Color(0xFFFF8A3D)
    /**
     * `color("yellow")` returns its own literal, not this constant. This constant is used only
     * where it is referenced directly.
     */
    val yellow = Color(0xFFFFC53D)
    val coral = Color(0xFFFF6B5B)
    val green = Color(0xFF3DBE6A)
    val pink = Color(0xFFFF6FB5)
    val teal = Color(0xFF1FBFB0)
    val gray = Color(0xFF8E8CA3)
    val indigo = Color(0xFF4C4FD9)

    /**
     * The brush runs from `violet2` through `violet` to `blue`. With `linearGradient`'s default
     * start and end, it goes from the top-left to the bottom-right of the area it fills.
     */
    val gradient = Brush.linearGradient(listOf(violet2, violet, blue))
    /**
     * This two-stop warm gradient uses its own literals rather than palette constants.
     */
    val warm = Brush.linearGradient(listOf(Color(0xFFFFB547), Color(0xFFFF7A45)))

    /**
     * The order of this list is the order in which choices are offered. It leaves out "red", which
     * `colorLabels` and `color` still accept. So a stored "red" still gets the label "Vermelho"
     * and the coral color, but it cannot be picked.
     */
    val colorNames = listOf("violet", "blue", "orange", "yellow", "coral", "green", "pink", "teal", "gray", "indigo")

    /**
     * Looking up a name that is not a key here returns null from the map, so callers must supply
     * their own fallback label.
     */
    val colorLabels = mapOf(
        "violet" to "Roxo", "blue" to "Azul", "orange" to "Laranja", "yellow" to "Amarelo",
        "coral" to "Coral", "green" to "Verde", "pink" to "Rosa", "teal" to "Turquesa",
        "gray" to "Cinza", "indigo" to "Anil", "red" to "Vermelho",
    )

    // "violet" e nomes desconhecidos caem na cor padrão
    fun color(n: String?): Color = when (n) {
        "blue" -> blue
        "orange" -> orange
        "yellow" -> Color(0xFFFFBE2E)
        "coral", "red" -> coral
        "green" -> green
        "pink" -> pink
        "teal" -> teal
        "gray" -> gray
        "indigo" -> indigo
        else -> Color(0xFF7B5CFF)
    }

    /** Nomes de ícone oferecidos para pastas. */
    val folderIcons = listOf(
        "folder", "heart", "briefcase", "bulb", "book", "star", "home", "music", "cart", "school",
        "church", "money", "plane", "code", "palette", "sparkles", "users", "flame", "dumbbell", "camera",
    )

    /**
     * Each name in `folderIcons` has a branch, except "folder", which reaches `Folder` through
     * else, just like null and unrecognised strings. The alternative names below resolve to the
     * same icons as their primary names. For example, "house" and "home" both give `Home`, and
     * "person.2" gives `Group`.
     */
    fun icon(n: String?): ImageVector = when (n) {
        "heart" -> Icons.Rounded.Favorite
        "briefcase" -> Icons.Rounded.Work
        "book" -> Icons.Rounded.MenuBook
        "star" -> Icons.Rounded.Star
        "home" -> Icons.Rounded.Home
        "music" -> Icons.Rounded.MusicNote
        "cart" -> Icons.Rounded.ShoppingCart
        "bulb" -> Icons.Rounded.Lightbulb
        "school" -> Icons.Rounded.School
        "church" -> Icons.Rounded.Church
        "money" -> Icons.Rounded.Payments
        "plane" -> Icons.Rounded.Flight
        "code" -> Icons.Rounded.Code
        "palette" -> Icons.Rounded.Palette
        "sparkles" -> Icons.Rounded.AutoAwesome
        "users" -> Icons.Rounded.Group
        "flame" -> Icons.Rounded.LocalFireDepartment
        "dumbbell" -> Icons.Rounded.FitnessCenter
        "camera" -> Icons.Rounded.PhotoCamera
        // Nomes alternativos
        "paintpalette" -> Icons.Rounded.Palette
        "house" -> Icons.Rounded.Home
        "airplane" -> Icons.Rounded.Flight
        "banknote" -> Icons.Rounded.Payments
        "building.columns" -> Icons.Rounded.Church
        "graduationcap" -> Icons.Rounded.School
        "lightbulb" -> Icons.Rounded.Lightbulb
        "music.note" -> Icons.Rounded.MusicNote
        "person.2" -> Icons.Rounded.Group
        else -> Icons.Rounded.Folder
    }
}
