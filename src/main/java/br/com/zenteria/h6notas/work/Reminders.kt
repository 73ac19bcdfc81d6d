/*
 * Schedules note reminders as wake-up alarms and builds the notifications they raise. schedule
 * arms an alarm whose broadcast reaches ReminderReceiver, which calls post; cancel rebuilds the
 * same PendingIntent to remove it. post ensures both channels exist before notifying and links the
 * notification to an app deep link or a web address.
 */
package br.com.zenteria.h6notas.work

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat

import br.com.zenteria.h6notas.MainActivity
import br.com.zenteria.h6notas.R
import br.com.zenteria.h6notas.data.Note
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.now
import br.com.zenteria.h6notas.ui.H6

object Reminders {
  const val CH_REMINDERS = "reminders"
  const val CH_SOCIAL = "social"

  fun channels(ctx: Context) {
    val nm = ctx.getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(NotificationChannel(CH_REMINDERS, "Lembretes", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Lembretes das suas notas"
    })
    nm.createNotificationChannel(NotificationChannel(CH_SOCIAL, "Amigos e compartilhamentos", NotificationManager.IMPORTANCE_DEFAULT).apply {
      description = "Convites e notas atualizadas por amigos"
    })
  }

  private fun pending(ctx: Context, id: String, title: String?): PendingIntent {
    val intent = Intent(ctx, ReminderReceiver::class.java).setAction("br.com.zenteria.h6notas.REMINDER")
      .putExtra("id", id).putExtra("title", title)
    // The request code is id.hashCode() with FLAG_UPDATE_CURRENT, so rescheduling a note replaces
    // its alarm, and cancel can match it with a null title because extras are not compared.
    return PendingIntent.getBroadcast(ctx, id.hashCode(), intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  }

  /** Schedule (or reschedule) one note's reminder. Cancels when there's no future reminder. */
  fun schedule(ctx: Context, n: Note) {
    val at = n.reminderAt
    // Missing, past, deleted or purged reminders, or reminders switched off in settings, cancel
    // any pending alarm instead.
    if (at == null || at <= now() || n.deletedAt != null || n.purged || !Store.settings.pushReminders) {
      cancel(ctx, n.id); return
    }
    val am = ctx.getSystemService(AlarmManager::class.java)
    // Locked notes pass a fixed label instead of their title, so the title never reaches the
    // notification.
    val pi = pending(ctx, n.id, if (n.locked) "Nota bloqueada" else n.title)
    // On API 31+ without exact-alarm permission, falls back to an inexact alarm that the system
    // may delay.
    if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    } else {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }
  }

  fun cancel(ctx: Context, id: String) {
    ctx.getSystemService(AlarmManager::class.java).cancel(pending(ctx, id, null))
  }

  fun rescheduleAll(ctx: Context, list: List<Note>) {
    // Notes without a reminder are skipped; every other note goes through schedule, which also
    // cancels stale alarms.
    list.forEach { if (it.reminderAt != null) schedule(ctx, it) }
  }

  fun openIntent(ctx: Context, uri: String): PendingIntent {
    val data = Uri.parse(uri)
    val i = if (uri.startsWith("http")) Intent(Intent.ACTION_VIEW, data)
    else Intent(Intent.ACTION_VIEW, data, ctx, MainActivity::class.java)
    // Using uri.hashCode() as request code keeps different links from overwriting each other's
    // PendingIntent.
    return PendingIntent.getActivity(ctx, uri.hashCode(),
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  }

  /** Rich notification; [image] drives a BigPicture style. */
  fun post(ctx: Context, channel: String, nid: Int, title: String, body: String,
           uri: String, image: Bitmap? = null) {
    // On API 33+ without notification permission, the notification is dropped silently.
    if (Build.VERSION.SDK_INT >= 33 &&
      ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
    // Creating a channel that already exists does no harm, so channels are ensured on every post.
    channels(ctx)
    val b = NotificationCompat.Builder(ctx, channel)
      .setSmallIcon(R.drawable.ic_stat_note)
      .setColor(H6.violet.toArgb())
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(if (image != null) NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(body)
                else NotificationCompat.BigTextStyle().bigText(body))
    if (image != null) b.setLargeIcon(image)
    b.setAutoCancel(true).setContentIntent(openIntent(ctx, uri))
      .setPriority(if (channel == CH_REMINDERS) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
    NotificationManagerCompat.from(ctx).notify(nid, b.build())
  }
}
