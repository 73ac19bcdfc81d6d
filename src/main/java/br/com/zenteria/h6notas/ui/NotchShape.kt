/*
 * Builds a Compose outline: a pill with rounded ends covering the whole size, with a circle
 * subtracted from it, vertically centered on the right edge.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Pílula com entalhe circular na borda direita, centrado na vertical. */
class NotchShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { 26.dp.toPx() }
        val nr = with(density) { 22.dp.toPx() }       // raio do entalhe
        val pill = Path().apply { addRoundRect(RoundRect(Rect(Offset.Zero, size), CornerRadius(r, r))) }
        val notch = Path().apply {
            // The circle has a diameter of 2·nr (44 dp). Its left side sits 0.82·nr (about 18 dp)
            // inside the right edge, so only that slice cuts into the pill. Its top at height/2 −
            // nr centers it vertically.
            addOval(Rect(Offset(size.width - nr * 0.82f, size.height / 2f - nr), Size(nr * 2f, nr * 2f)))
        }
        val out = Path().apply { op(pill, notch, PathOperation.Difference) }   // pílula com a bolha recortada
        return Outline.Generic(out)
    }
}
