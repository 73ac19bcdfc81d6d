/*
 * Holds the app's navigation state in one object: the selected tab, a separate screen stack for
 * each of the four tabs, and which sheet is showing. Compose snapshot state backs the tab, the
 * sheet and the stacks, so the UI recomposes when they change. Because stack always resolves
 * against the current tab, push, pop and open act on whichever tab is selected. The note helpers
 * create data through Store first and then open the result, and requireUnlock, confirm and the
 * lock sheets share the sheet field.
 */
package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import br.com.zenteria.h6notas.data.Block
import br.com.zenteria.h6notas.data.Folder
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.PtDate
import br.com.zenteria.h6notas.data.Store
import br.com.zenteria.h6notas.data.now

/** Navegação: 4 abas com pilha de telas cada + estado dos sheets. */
object Nav {
    var tab: Tab by mutableStateOf(Tab.HOME)
    val stacks: Map<Tab, SnapshotStateList<Screen>> = mapOf(
        Tab.HOME to mutableStateListOf(),
        Tab.FOLDERS to mutableStateListOf(),
        Tab.SHARED to mutableStateListOf(),
        Tab.PROFILE to mutableStateListOf(),
    )

    val stack: SnapshotStateList<Screen> get() = stacks.getValue(tab)
    fun push(s: Screen) { stack.add(s) }

    /**
     * Back handling. It drops the top screen of the current tab. With an empty stack outside HOME,
     * it switches to HOME instead. It returns false only when HOME's stack is already empty, so
     * the caller decides what happens next.
     */
    fun pop(): Boolean {
        if (stack.isNotEmpty()) { stack.removeAt(stack.lastIndex); return true }
        if (tab != Tab.HOME) { tab = Tab.HOME; return true }
        return false
    }

    // sheets
    var sheet: Sheet? by mutableStateOf(null)
    /**
     * This is plain state, so setting it causes no recomposition. requireUnlock stores the pending
     * callback here.
     */
    var unlockCb: ((Boolean) -> Unit)? = null
    var showAuth: Boolean by mutableStateOf(false)

    fun open(id: String) {
        // Opening the note that is already on top pushes nothing, so the same note never stacks
        // twice in a row.
        if (stack.lastOrNull() is Screen.Note && (stack.last() as Screen.Note).id == id) return
        push(Screen.Note(id))
    }

    fun newNote(folder: String? = null, check: Boolean = false, content: NoteContent? = null) {
        // Falls back to the screen on top. For example, List(scope = "folder:abc") gives "abc".
        // Any other scope or screen gives null.
        val fid = folder ?: stack.lastOrNull()?.let { (it as? Screen.List)?.scope?.takeIf { s -> s.startsWith("folder:") }?.removePrefix("folder:") }
        val blocks = content ?: if (check) NoteContent(blocks = listOf(Block.of("h1"), Block.of("check", checked = false))) else NoteContent.empty()
        open(Store.createNote(fid, blocks).id)
    }

    fun daily() {
        val t = PtDate.long(now(), year = true)
        // Only a live, unshared folder named "Diário" counts. Otherwise a new one is created.
        var f: Folder? = Store.folders.values.firstOrNull { it.name == "Diário" && it.deletedAt == null && it.shared == null }
        if (f == null) f = Store.createFolder("Diário", icon = "book", color = "teal")
        // If a live note titled with today's long date already exists in that folder, it is
        // reopened instead of duplicated.
        Store.notes.values.firstOrNull { it.folderId == f?.id && it.title == t && it.deletedAt == null }
            ?.let { open(it.id); return }
        val blocks = Templates.all.first { it.id == "daily" }.blocks()
        open(Store.createNote(f?.id, NoteContent(blocks = blocks)).id)
    }

    /** Executa cb se já destravado; senão abre o sheet de configurar bloqueio ou de destravar. */
    fun requireUnlock(cb: (Boolean) -> Unit) {
        if (Store.isUnlocked()) { cb(true); return }
        unlockCb = cb
        sheet = if (Store.lockVerifier == null) Sheet.LockSetup else Sheet.Unlock
    }

    fun confirm(title: String, text: String, action: String, run: () -> Unit) { sheet = Sheet.Confirm(title, text, action, run) }

    /** Entrar/cadastrar pelo AuthScreen: as mesmas chamadas do fluxo (net); um erro vira toast. */
    suspend fun finishCloudLogin(login: String, pass: String) = api { net.signIn(login, pass) }
    suspend fun registerCloudAccount(name: String, email: String, pass: String) = api { net.signUp(name, email, pass) }
}
