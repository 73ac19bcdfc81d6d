package br.com.zenteria.h6notas.ui

/** Telas empurráveis dentro de uma aba (pilha). */
sealed class Screen {
    /**
     * Nav.newNote reads a "folder:<id>" scope as the target folder.
     */
    data class List(val scope: String) : Screen()
    data class Note(val id: String) : Screen()
    data object Notifications : Screen()
    data object Tags : Screen()
    data object Settings : Screen()
}
