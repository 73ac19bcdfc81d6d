/*
 * Android broadcast receiver for the quick widget; it hands each update to a new QuickWidget
 * instance.
 */
package br.com.zenteria.h6notas.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receptor do widget rápido. */
class QuickWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = QuickWidget()
}
