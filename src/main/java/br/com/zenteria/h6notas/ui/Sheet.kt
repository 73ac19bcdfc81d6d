/*
 * Each variant of this sealed set is either a data object with no state or a data class carrying
 * the ids it needs; being sealed, a when over Sheet can cover every case without an else branch.
 */
package br.com.zenteria.h6notas.ui

// modais (bottom sheets)
sealed class Sheet {
    data object Fab: Sheet()
    data object Quick: Sheet()
    data class NoteMenu(val id: String): Sheet()
    data class FolderMenu(val id: String): Sheet()
    data class FolderEdit(val parent: String?, val edit: String?): Sheet()
    /**
     * notes is a list, so one Move value can hold several note ids at once.
     */
    data class Move(val notes: List<String>, val folder: String?): Sheet()
    data class Info(val id: String): Sheet()            // informação da nota
    /**
     * Since run is a lambda, equality compares it by reference, so two Confirm values with
     * identical text but different lambdas are unequal.
     */
    data class Confirm(val title: String, val text: String, val action: String, val run: () -> Unit): Sheet()
    data class Share(val note: String?, val folder: String?): Sheet()
    data class Templates(val folder: String?): Sheet()  // lista de modelos para criar
    data class Reminder(val id: String): Sheet()
    data object Search: Sheet()
    data object AddFriend: Sheet()                      // adicionar amigo
    data object Username: Sheet()                       // definir seu nome de usuário
    data object LockSetup: Sheet()
    data object Unlock: Sheet()
}
