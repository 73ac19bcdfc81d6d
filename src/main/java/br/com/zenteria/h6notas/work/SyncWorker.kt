/*
 * Runs as a periodic background job that initializes Store on the main dispatcher, exits early
 * with success when not logged in, syncs, then fetches notifications newer than the stored cursor.
 * If the process is below STARTED, it posts up to five new entries as banners, each with an
 * optional downloaded image and a tap target. The Prefs cursor then moves forward so the next run
 * only sees later ids. enqueue schedules the job under a unique name.
 */
package br.com.zenteria.h6notas.work

import android.content.Context
import android.graphics.BitmapFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Prefs
import br.com.zenteria.h6notas.data.Store
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Background: syncs in-app, and posts banner notifications for new social events when the UI is not in front. */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext
        withContext(Dispatchers.Main) { Store.init(app) }
        if (!Store.isLoggedIn()) return Result.success()
        withContext(Dispatchers.Main) { Store.doSync(false) }
        // Any exception in this block is swallowed, so the job still succeeds, and lastNotif stays
        // unchanged if the failure happens before it is written.
        runCatching {
            val prefs = Prefs(app)
            val since = prefs.lastNotif
            val r = Api.get("notifications", "&since=$since")
            // With since at 0 (first run), the "new" list is ignored so no backlog is posted. Only
            // the cursor gets initialized.
            val newList = if (since != 0) r["new"]?.jsonArray?.map { it.jsonObject } ?: emptyList() else emptyList()
            // For example, since 40 and a first listed id of 47 set the cursor to 47. A missing id
            // keeps 40.
            val latest = r["notifications"]?.jsonArray?.firstOrNull()?.jsonObject?.get("id")
                ?.jsonPrimitive?.intOrNull ?: since
            withContext(Dispatchers.Main) { Store.unread = r["unread"]?.jsonPrimitive?.intOrNull ?: Store.unread }
            val fg = withContext(Dispatchers.Main) {
                ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            }
            if (!fg) newList.takeLast(5).forEach { n ->
                val d = n["data"] as? JsonObject
                val noteId = d?.get("note_id")?.jsonPrimitive?.contentOrNull
                val imgUrl = d?.get("image")?.jsonPrimitive?.contentOrNull
                // A failed image download gives a null bitmap instead of aborting the post.
                val bmp = imgUrl?.let { runCatching { URL(it).openStream().use { s -> BitmapFactory.decodeStream(s) } }.getOrNull() }
                // The tap target is an http url from data, else a note link built from note_id,
                // else the notifications screen.
                Reminders.post(app, Reminders.CH_SOCIAL, n["id"]!!.jsonPrimitive.int, n["title"]?.jsonPrimitive?.contentOrNull ?: "H6NOTAS", n["body"]?.jsonPrimitive?.contentOrNull ?: "", d?.get("url")?.jsonPrimitive?.contentOrNull?.takeIf { it.startsWith("http") } ?: noteId?.let { "h6notas://note/$it" } ?: "h6notas://notifications", bmp)
            }
            prefs.lastNotif = maxOf(latest, since)
        }
        return Result.success()
    }

    companion object {
        fun enqueue(ctx: Context) {
            // Runs every 15 minutes, only while a network is connected.
            val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an existing "h6sync" job in place, so repeated calls don't reset its
            // schedule.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("h6sync", ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
