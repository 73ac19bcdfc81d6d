package br.com.zenteria.h6notas

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Settings
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.SyncState
import br.com.zenteria.h6notas.stubs.StubServer
import br.com.zenteria.h6notas.ui.Nav
import br.com.zenteria.h6notas.ui.Tab
import org.robolectric.Shadows.shadowOf

/** One stand-in server for the whole test JVM; the app's API setting points at it. */
val server: StubServer by lazy { StubServer().also { it.start() } }

/**
 * Store and Nav are process-wide objects, while Robolectric gives every test a fresh Application,
 * files dir and preferences: this puts them back to a new process start against the stand-in.
 */
fun freshStart() {
    Api.base = server.base
    Api.token = null
    Store.javaClass.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(Store, false)
    Store.notes.clear(); Store.folders.clear()
    Store.user = null; Store.settings = Settings(); Store.localMode = false; Store.unread = 0
    Store.appLocked = false; Store.unlockedUntil = 0; Store.toast = null; Store.lockVerifier = null
    Store.syncState = SyncState.IDLE; Store.online = true
    Nav.tab = Tab.HOME; Nav.stacks.values.forEach { it.clear() }; Nav.sheet = null; Nav.showAuth = false
    Store.init(ApplicationProvider.getApplicationContext())
}

/** Runs the main looper until [done] holds (Store works on Dispatchers.Main, the HTTP calls on IO). */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timeout" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** As a rule with order 0, the reset comes before the compose rule launches MainActivity. */
class FreshStart : org.junit.rules.ExternalResource() { override fun before() = freshStart() }
