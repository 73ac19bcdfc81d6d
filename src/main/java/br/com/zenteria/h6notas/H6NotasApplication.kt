package br.com.zenteria.h6notas

import android.app.Application
import androidx.work.Configuration
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.work.Reminders
import br.com.zenteria.h6notas.work.SyncWorker

/**
 * Ponto de entrada do processo: inicializa o armazenamento local e registra
 * os canais de notificação dos lembretes.
 */
class H6NotasApplication : Application(), Configuration.Provider {
    // WorkManager sob demanda quando o host não roda o InitializationProvider antes do onCreate.
    override val workManagerConfiguration get() = Configuration.Builder().build()

    /**
     * Runs on every process start, so storage is initialised first and the sync work is enqueued
     * on each launch.
     */
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        Reminders.channels(this)
        SyncWorker.enqueue(this)
    }
}
