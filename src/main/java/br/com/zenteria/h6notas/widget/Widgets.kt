package br.com.zenteria.h6notas.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.glance.appwidget.updateAll
import br.com.zenteria.h6notas.MainActivity
import br.com.zenteria.h6notas.data.Note
import br.com.zenteria.h6notas.data.Store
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
     * SupervisorJob keeps one failed refresh from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Redesenha todos os widgets do h6notas (fire-and-forget; falhas são ignoradas). */
    fun refresh(ctx: Context) {
        scope.launch {
            // If one update throws, the widgets after it in this block are skipped.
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
        Store.init(ctx)
        // Non-live notes are dropped, so updatedAt values 5, 9, 2 come out as 9, 5, 2.
        Store.notes.values.filter { it.isLive }.sortedByDescending { it.updatedAt }
    }
}
