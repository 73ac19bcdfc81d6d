package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Cores atuais do tema (mesmo valor que [P]). */
val p: Palette
    @Composable get() = LocalPalette.current

/** Roxo de destaque: violet2 no tema escuro, violet no claro. */
val Palette.accent: Color get() = if (dark) H6.violet2 else H6.violet

/** Borda de cards e vidros: a cor `line` da paleta. */
val Palette.border: Color get() = line
