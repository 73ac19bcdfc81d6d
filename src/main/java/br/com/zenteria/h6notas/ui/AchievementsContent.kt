/*
 * Shows each achievement as a card in a flow row, and every card gets an equal weight share of its
 * row's width. Each Triple gives a title, an icon and an unlocked flag. That flag sets three
 * things at once: the card's opacity, the circle's background and the icon's tint.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Conquistas: medalhas desbloqueadas ficam em gradiente;
 *  bloqueadas, esmaecidas e com ícone cinza. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AchievementsContent(
    achievements: List<Triple<String, ImageVector, Boolean>>,
    p: Palette,
) {
      achievements.forEach { (title, icon, unlocked) ->
        Column(Modifier.weight(1f).card(20.dp, p)
            .padding(12.dp).alpha(if (unlocked) 1f else 0.45f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
          Box(Modifier.size(44.dp).clip(CircleShape)
              .background(if (unlocked) H6.gradient else SolidColor(p.surface3)),
              contentAlignment = Alignment.Center) {
            // The content description is null, so the title text below carries the meaning. White
            // contrasts with the gradient, and muted contrasts with the grey fill.
            Icon(icon, null, tint = if (unlocked) Color.White else p.muted)
          }
          // The title colour never changes, so locked titles are dimmed only by the card's alpha.
          Text(title, Modifier.padding(top = 6.dp), color = p.text, fontSize = 12.sp,
              fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
      }
}
