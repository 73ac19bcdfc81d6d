/*
 * Chooses a light or dark palette from the stored theme setting and exposes it in two ways. It
 * publishes the palette through LocalPalette, and it also builds a Material 3 color scheme from
 * the same background, surface and text colors. Composables read the custom palette through `P`.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import br.com.zenteria.h6notas.data.Store

/**
 * Eleven positional colors, with the final Boolean set to false here and true in DarkPalette. The
 * 0xD9 alpha on the tenth color makes it about 85% opaque.
 */
val LightPalette = Palette(
    Color(0xFFF3F3F9), Color.White, Color(0xFFF7F6FC), Color(0xFFEFEDF8),
    Color(0xFF17161F), Color(0xFF55536B), Color(0xFF9896AD), Color(0xFFE8E6F2),
    Color(0xFFEEEAFF), Color(0xD9FFFFFF), false,
)

val DarkPalette = Palette(
    Color(0xFF0D0C15), Color(0xFF1A1928), Color(0xFF211F31), Color(0xFF2A283C),
    Color(0xFFF3F2FA), Color(0xFFC2C0D6), Color(0xFF8584A0), Color(0xFF2B2A3B),
    Color(0xFF2A2346), Color(0xD91E1C2E), true,
)

/**
 * LightPalette is the default, so anything composed outside H6Theme sees light colors. Because the
 * local is static, changing the provided palette recomposes the whole subtree.
 */
val LocalPalette = staticCompositionLocalOf { LightPalette }

/** Cores atuais do tema. */
val P: Palette
    @Composable get() = LocalPalette.current

@Composable
fun H6Theme(content: @Composable () -> Unit) {
    val themeMode = Store.settings.theme
    // Any value other than "dark" or "light", including an empty one, follows the system setting.
    val dark = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val palette = if (dark) DarkPalette else LightPalette
    // The two schemes differ only in their primary color, violet2 for dark and violet for light,
    // apart from the palette colors.
    val scheme = if (dark)
        darkColorScheme(
            primary = H6.violet2, secondary = H6.blue, tertiary = H6.orange,
            background = palette.bg, surface = palette.surface, onBackground = palette.text, onSurface = palette.text,
        )
    else
        lightColorScheme(
            primary = H6.violet, secondary = H6.blue, tertiary = H6.orange,
            background = palette.bg, surface = palette.surface, onBackground = palette.text, onSurface = palette.text,
        )
    // The palette is provided outside MaterialTheme, so content can read both the palette and the
    // scheme.
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
