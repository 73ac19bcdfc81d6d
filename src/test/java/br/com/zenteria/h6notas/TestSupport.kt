package br.com.zenteria.h6notas

import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Settings
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.SyncState
import br.com.zenteria.h6notas.stubs.StubServer
import br.com.zenteria.h6notas.ui.Nav
import br.com.zenteria.h6notas.ui.Tab
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Before
import org.junit.Rule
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

/** Store's sync lock, held while a sync runs. */
private val syncLock get() = Store.javaClass.getDeclaredField("syncMutex").apply { isAccessible = true }.get(Store) as Mutex

/**
 * As a rule with order 0, the reset comes before the compose rule launches MainActivity. A test ends only once
 * its sync has: one still waiting on the stand-in would resume in the next test, after its reset.
 */
class FreshStart : org.junit.rules.ExternalResource() {
    override fun before() = freshStart()
    override fun after() = waitFor { !syncLock.isLocked }
}

/** MainActivity against the stand-in, driven through what a user sees: the account and social tests' common driver. */
abstract class AppUiTest {
    @get:Rule(order = 0) val fresh = FreshStart()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    protected val pass = "Segredo#123"
    // toasts last 2.6 s of the test clock: every one shown is kept here. Compose's test dispatcher is unconfined, so a
    // screen's coroutine goes on in the HTTP thread after its call: a test waits for the step's last change, often its
    // toast, before it reads the others.
    protected val toasts = CopyOnWriteArrayList<String>()
    private var watch: ObserverHandle? = null
    @Before fun watchToasts() { watch = Snapshot.registerApplyObserver { _, _ -> Store.toast?.text?.let { if (toasts.lastOrNull() != it) toasts += it } } }
    @After fun stop() { watch?.dispose() }

    protected fun has(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    /** Runs both clocks (the app's Main looper and compose's) until [c] holds. */
    protected fun until(what: String = "", c: () -> Boolean) =
        try { waitFor { rule.mainClock.advanceTimeBy(50); c() } } catch (e: IllegalStateException) {
            throw AssertionError("timeout $what: sync=${Store.syncState} ${Store.syncError} pending=${Store.getPendingCount()} toasts=$toasts")
        }
    protected fun see(t: String) = until(t) { has(t) }
    protected fun toast(prefix: String) = until(prefix) { toasts.any { it.startsWith(prefix) } }
    protected fun click(t: String) {
        until("click $t") { rule.onAllNodes(hasText(t) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(t) and hasClickAction()).onLast().run { runCatching { performScrollTo() }; performSemanticsAction(SemanticsActions.OnClick) } // the tab bar may cover the row
        rule.waitForIdle()
    }
    protected fun type(label: String, s: String) {
        rule.onNode(hasSetTextAction() and hasText(label)).run { performTextClearance(); performTextInput(s) }
        rule.waitForIdle()
    }
}
