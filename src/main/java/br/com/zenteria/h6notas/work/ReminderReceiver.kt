/*
 * Reacts to boot or app update by reloading the store, re-arming reminders and queuing a sync; any
 * other action counts as a fired reminder and posts its notification.
 */
package br.com.zenteria.h6notas.work

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import br.com.zenteria.h6notas.data.Store

// Alarm/boot receiver for local reminders.
class ReminderReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
        Store.init(ctx)
        Reminders.rescheduleAll(ctx, Store.notes.values.toList())
        SyncWorker.enqueue(ctx)
      }
      else -> {
        val id = intent.getStringExtra("id") ?: return
        val title = intent.getStringExtra("title")
        // The notification id is the note id's hash, the same as the alarm's request code, so a
        // repeat for one note replaces its earlier notification.
        Reminders.post(ctx, Reminders.CH_REMINDERS, id.hashCode(),
          "⏰ ${title ?: "Lembrete"}", "Toque para abrir sua nota no H6NOTAS.", "h6notas://note/$id")
      }
    }
  }
}
