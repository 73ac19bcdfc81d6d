package br.com.zenteria.h6notas.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

/** Widget rápido — conteúdo de anotação rápida com o total de notas ativas. */
class QuickWidget : GlanceAppWidget() {
    /**
     * Exact mode renders the content separately for each reported size.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The count is read once per update, so new notes show only after the next refresh.
        val n = Widgets.notes(context).size
        provideContent { QuickContent(context, n) }
    }
}
