package br.com.zenteria.h6notas.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.zenteria.h6notas.data.PtDate
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Result callback of the profile image picker.
private fun onProfileScreenPicked(scope: CoroutineScope, context: Context, uri: Uri?) {
    // Nothing is launched when no image comes back.
    if (uri == null) return
    scope.launch { onProfileScreenPickedAction(context, uri) }
}

fun shareApp(ctx: Context) {
    val text =
        "Estou usando o NOTIX para organizar minhas ideias — bonito, rápido e funciona offline. " +
        "Baixe grátis: https://notix.example"
    ctx.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text),
            "Compartilhar o NOTIX"
        )
    )
}

@Composable
fun Heatmap(days: Map<Long, Int>) {
    val p = getP()
    val today = PtDate.startOfDay()
    val cal = Calendar.getInstance()
    // DAY_OF_WEEK counts Sunday as 1, so dow runs 0 to 6 and each column's rows run Sunday to
    // Saturday.
    val dow = cal.get(Calendar.DAY_OF_WEEK) - 1 // domingo = 0
    // first day of the 12-week grid, so that the last column ends with the current week
    val start = today - (11 * 7L + dow) * 86_400_000L
    Row(
        Modifier.fillMaxWidth().card(20.dp, p).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        for (col in 0 until 12) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (row in 0 until 7) {
                    // Lookups match only when the keys in days are these exact millisecond values,
                    // offsets from today's start of day.
                    val day = start + (col * 7L + row) * 86_400_000L
                    val count = days[day] ?: 0
                    // The shades split counts into 0, 1–2, 3–5 and 6 or more.
                    val fill = when {
                        // Cells after today in the last column stay blank.
                        day > today -> Color.Transparent
                        count == 0 -> p.surface3
                        count < 3 -> H6.violet.copy(alpha = 0.35f)
                        count < 6 -> H6.violet.copy(alpha = 0.65f)
                        else -> H6.violet
                    }
                    Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(4.dp)).background(fill))
                }
            }
        }
    }
}
