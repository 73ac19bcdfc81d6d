package br.com.zenteria.h6notas.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.ActionParameters
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import br.com.zenteria.h6notas.MainActivity
import br.com.zenteria.h6notas.R
import br.com.zenteria.h6notas.data.Note
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.ui.H6
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Utilitários compartilhados pelos widgets: atualização, deep links e leitura
 * das notas do mesmo Store do app.
 */
object Widgets {

    /**
     * With a SupervisorJob, one failed launch does not cancel the scope, so later refresh calls
     * still run. Dispatchers.Default keeps the redraw work off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Redesenha todos os widgets do h6notas (fire-and-forget; falhas são ignoradas). */
    fun refresh(ctx: Context) {
        // refresh returns at once, so the caller cannot wait for the redraw or see its outcome.
        scope.launch {
            // All three updates share a single runCatching. If the QuickWidget update throws, the
            // Recent and Checklist widgets are skipped for that call.
            runCatching {
                QuickWidget().updateAll(ctx)
                RecentWidget().updateAll(ctx)
                ChecklistWidget().updateAll(ctx)
            }
        }
    }

    /** Intent de deep link para a MainActivity. */
    fun link(ctx: Context, uri: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(uri), ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /** Lê o mesmo Store do app; notas ativas, mais recentes primeiro. */
    suspend fun notes(ctx: Context): List<Note> = withContext(Dispatchers.Main) {
        // Store is initialised on the main thread before it is read, the same way ToggleCheck does
        // before it writes.
        Store.init(ctx)
        // Notes that are not live are dropped. For example, live notes with updatedAt values 5, 9
        // and 2 come back in the order 9, 5, 2. An empty Store gives an empty list, so the quick
        // widget shows "0 notas".
        Store.notes.values.filter { it.isLive }.sortedByDescending { it.updatedAt }
    }
}

// paleta dos widgets
internal val White = ColorProvider(Color.White)
internal val Ink = ColorProvider(Color(0xFF17161F))
/**
 * Muted and Violet wrap theme colours from H6.
 */
internal val Muted = ColorProvider(H6.gray)
internal val Violet = ColorProvider(H6.violet)
internal val CardDark = ColorProvider(Color(0xFF1A1928))

/**
 * ToggleCheck reads these same key objects. Any toggle action must set both of them, or the
 * callback exits without changing anything.
 */
val NoteKey = ActionParameters.Key<String>("note")
val BlockKey = ActionParameters.Key<String>("block")

// cor do marcador a partir do nome da cor
internal fun dot(c: String?): Color = when (c) {
    "red", "coral" -> H6.coral
    "orange" -> H6.orange
    "yellow" -> Color(0xFFFFBE2E)
    "green" -> H6.green
    "blue" -> H6.blue
    "indigo" -> H6.indigo
    "pink" -> H6.pink
    "teal" -> H6.teal
    "gray" -> H6.gray
    else -> Color(0xFF7B5CFF)
}

// ── WIDGET RÁPIDO ─────
@Composable
internal fun QuickContent(context: Context, count: Int) {
    // The layout has a header row at the top and the capture bar and shortcuts at the bottom, with
    // a weighted spacer between them.
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ImageProvider(R.drawable.widget_gradient))
            .cornerRadius(26.dp)
            .padding(14.dp)
    ) {
        // topo: logo + título + contador
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Image(
                provider = ImageProvider(R.drawable.logo),
                contentDescription = "H6NOTAS",
                modifier = GlanceModifier.size(30.dp).cornerRadius(9.dp)
            )
            Spacer(modifier = GlanceModifier.width(8.dp))
            // The weight lets the title column take the width left over beside the logo.
            Column(modifier = GlanceModifier.defaultWeight()) {
                Text("H6NOTAS", style = TextStyle(color = White, fontSize = 14.sp, fontWeight = FontWeight.Bold))
                // count is shown as given; for example, 3 gives "3 notas".
                Text("$count notas", style = TextStyle(color = ColorProvider(Color(0xCCFFFFFF)), fontSize = 11.sp))
            }
        }
        // This spacer takes up the spare height, so the two bottom rows stay at the bottom of the
        // widget's actual size.
        Spacer(modifier = GlanceModifier.defaultWeight())
        // hub de busca/captura
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(48.dp)
                .background(ImageProvider(R.drawable.widget_glass))
                .cornerRadius(16.dp)
                .clickable(actionStartActivity(Widgets.link(context, "h6notas://new")))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(provider = ImageProvider(R.drawable.ic_w_search), contentDescription = null, modifier = GlanceModifier.size(17.dp))
            Spacer(modifier = GlanceModifier.width(8.dp))
            Text("Buscar ou digitar nota…", style = TextStyle(color = Muted, fontSize = 13.sp))
            // The spacer pushes the "+" to the right edge of the bar.
            Spacer(modifier = GlanceModifier.defaultWeight())
            Text("+", style = TextStyle(color = Violet, fontSize = 16.sp, fontWeight = FontWeight.Bold))
        }
        Spacer(modifier = GlanceModifier.height(8.dp))
        // 4 atalhos
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            // Each of the four buttons has the same weight, so they split the row equally after
            // the three 8dp gaps.
            WButton(context, R.drawable.ic_w_check, "h6notas://check", GlanceModifier.defaultWeight())
            Spacer(modifier = GlanceModifier.width(8.dp))
            WButton(context, R.drawable.ic_w_bolt, "h6notas://quick", GlanceModifier.defaultWeight())
            Spacer(modifier = GlanceModifier.width(8.dp))
            WButton(context, R.drawable.ic_w_today, "h6notas://daily", GlanceModifier.defaultWeight())
            Spacer(modifier = GlanceModifier.width(8.dp))
            WButton(context, R.drawable.ic_w_search, "h6notas://search", GlanceModifier.defaultWeight())
        }
    }
}

@Composable
internal fun WButton(context: Context, icon: Int, url: String, modifier: GlanceModifier) {
    // The weight modifier from the caller is extended here with a fixed height, the background and
    // the click that opens the deep link.
    Box(
        modifier = modifier
            .height(40.dp)
            .background(ImageProvider(R.drawable.widget_glass))
            .cornerRadius(13.dp)
            .clickable(actionStartActivity(Widgets.link(context, url))),
        contentAlignment = Alignment.Center
    ) {
        Image(provider = ImageProvider(icon), contentDescription = null, modifier = GlanceModifier.size(19.dp))
    }
}
