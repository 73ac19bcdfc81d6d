/*
 * Shows the confirm sheet's action text in bold coral, for use inside a button row.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Confirm button label — bold, coral. */
@Composable
fun RowScope.ConfirmSheetLabel(sheet: Sheet.Confirm) {
    Text(sheet.action, color = H6.coral, fontWeight = FontWeight.Bold)
}
