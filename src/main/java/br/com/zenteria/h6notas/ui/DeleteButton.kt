package br.com.zenteria.h6notas.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the Excluir button, which launches deleteAccount in the caller's scope with the shared
 * word, password and deleting state. Because the check trims and uppercases, " excluir " also
 * enables the button.
 */
val DeleteButton: @Composable (CoroutineScope, MutableState<String>, MutableState<String>, MutableState<Boolean>) -> Unit = { scope, delWord, delPass, deleting ->
                val s = delWord.value.trim().uppercase()
                // Only enabled once the user has typed the confirmation word
                TextButton(
                    onClick = { scope.launch { deleteAccount(delWord, delPass, deleting) } },
                    enabled = s == "EXCLUIR",
                ) { Text("Excluir") }
            }
