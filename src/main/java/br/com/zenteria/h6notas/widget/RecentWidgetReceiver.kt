/*
 * Android broadcast receiver for the Recentes widget; it hands each update to a new RecentWidget
 * instance.
 */
package br.com.zenteria.h6notas.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receptor do widget Recentes. */
class RecentWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = RecentWidget()
}
