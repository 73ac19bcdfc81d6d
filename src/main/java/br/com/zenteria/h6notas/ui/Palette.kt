package br.com.zenteria.h6notas.ui

import androidx.compose.ui.graphics.Color

/** Paleta de cores de um tema. */
data class Palette(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val surface3: Color,
    val text: Color,
    val text2: Color,
    val muted: Color,
    val line: Color,
    val accentSoft: Color,
    val glass: Color,
    val dark: Boolean,
)

/** Roxo de destaque: violet2 no tema escuro, violet no claro. */
val Palette.accent: Color get() = if (dark) H6.violet2 else H6.violet
