/*
 * Describes one note template; blocks is a function, so the block list is produced only when it is
 * invoked.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.ui.graphics.vector.ImageVector

import br.com.zenteria.h6notas.data.Block

data class Template(
  val id: String,
  val icon: ImageVector,
  val color: String,
  val name: String,
  val desc: String,
  val blocks: () -> List<Block>,
)
