/*
 * Keeps notes, folders and session state in Compose-observable holders so screens recompose on
 * change, saves them as JSON files and preferences, and syncs them with the server through Api.
 * init must run first: it restores preferences and files, starts watching the network and purges
 * old trash. Every edit marks the item dirty, then calls persist for a debounced disk write and
 * scheduleSync for a debounced upload. doSync sends a batch of dirty items with the cursor and
 * clears dirty flags the server applied. It then merges server items, letting a newer unsent local
 * edit win unless the server rejected it, and drops shared items no longer in the access lists.
 * All work runs on the Main-dispatcher scope.
 */
package br.com.zenteria.h6notas.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import br.com.zenteria.h6notas.work.Reminders
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Store: estado reativo + armazenamento local (JSON em disco) + núcleo da sync.
 * Todas as leituras derivam dos mapas mutáveis do Compose, então a UI reage sozinha às mudanças.
 */
object Store {

    /**
     * Set only by init. Reading it earlier throws UninitializedPropertyAccessException, so every
     * method that touches files, reminders or prefs requires init to have run.
     */
    lateinit var app: Context
    /**
     * Backs saveMeta and init. Holds the token, cursor, local-mode flag, lock verifier and the
     * user and settings as JSON.
     */
    private lateinit var prefs: Prefs

    // ── Estado observável ───────────────────────────────────────────────────
    val notes = mutableStateMapOf<String, Note>()
    /**
     * Keyed by folder id, like notes. Folder trees are rebuilt from parentId links on each query,
     * so no separate tree is kept.
     */
    val folders = mutableStateMapOf<String, Folder>()
    var user by mutableStateOf<User?>(null)
    var settings by mutableStateOf(Settings())
    var localMode by mutableStateOf(false)
    var syncState by mutableStateOf(SyncState.IDLE)
    var syncError by mutableStateOf<String?>(null)
    /**
     * Set to now() after each successful doSync. It stays 0 until the first success in this
     * process.
     */
    var lastSync by mutableLongStateOf(0L)
    var unread by mutableIntStateOf(0)
    var online by mutableStateOf(true)
    /**
     * Timestamp until which locked content is shown. 0, set by lockNow, means locked.
     */
    var unlockedUntil by mutableLongStateOf(0L)
    var appLocked by mutableStateOf(false)
    var toast by mutableStateOf<ToastMsg?>(null)
    /**
     * Plain field, not Compose state. doSync compares incoming note ids with it to decide whether
     * to bump remoteVersion.
     */
    var editingId: String? = null
    var remoteVersion by mutableIntStateOf(0)   // incrementa quando a nota aberta é atualizada remotamente
    var lockVerifier: String? = null // hash da senha de pasta/nota trancada (sincroniza)

    /**
     * Position sent to the server on incremental syncs and replaced by the server's reply. 0 makes
     * scheduleSync request a full sync, and logout resets it to 0.
     */
    private var cursor: Long = 0
    /**
     * Makes init idempotent, so later calls with another Context change nothing.
     */
    private var initialized = false

    /**
     * True for a logged-in account or for offline local use. Either lets the app open without the
     * login screen.
     */
    val hasSession: Boolean get() = isLoggedIn() || localMode
    fun isLoggedIn() = Api.token != null

    /**
     * Main dispatcher, so the state maps and Compose state are only mutated on the main thread.
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The pending debounced disk write, replaced by every persist call.
     */
    private var saveJob: Job? = null
    /**
     * The pending debounced sync. Cancelling it also cancels a doSync it has already started.
     */
    private var syncJob: Job? = null
    /**
     * doSync takes it with tryLock, so two syncs never overlap. A caller that finds it held
     * retries through scheduleSync(800).
     */
    private val syncMutex = Mutex()

    // ── Inicialização ───────────────────────────────────────────────────────
    fun init(ctx: Context) {
        if (initialized) return
        initialized = true
        // Keeps the application context, which outlives any Activity passed in.
        app = ctx.applicationContext
        prefs = Prefs(app)
        Api.token = prefs.token
        cursor = prefs.cursor
        localMode = prefs.localMode
        lockVerifier = prefs.lockVerifier
        // runCatching leaves user null if the stored JSON no longer decodes, so a bad entry cannot
        // crash start-up. The next line does the same for settings.
        prefs.userJson?.let { runCatching { user = json.decodeFromString(User.serializer(), it) } }
        prefs.settingsJson?.let { runCatching { settings = json.decodeFromString(Settings.serializer(), it) } }
        // Loads notes and folders before the sync state and network callback are set up, so
        // autoPurge below sees the disk contents.
        load()
        Api.onUnauthorized = { scope.launch { sessionExpired() } }
        // A restored token starts as PENDING, meaning a sync is due. Without a token the store
        // starts in LOCAL.
        syncState = if (isLoggedIn()) SyncState.PENDING else SyncState.LOCAL
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Initial reachability comes from whether any network is active. Later changes are handled
        // by the registered callback.
        online = cm.activeNetwork != null
        cm.registerDefaultNetworkCallback(StoreNetworkCallback())
        // Runs after load so that notes trashed over 30 days ago are purged at start-up.
        autoPurge()
    }

    // ── Persistência local ──────────────────────────────────────────────────
    internal val notesFile get() = File(app.filesDir, "notes.json")
    internal val foldersFile get() = File(app.filesDir, "folders.json")

    /**
     * Each file is decoded on its own. A missing or malformed file leaves that map as it was.
     * Entries are merged by id over what is already there, which is why reloadFromDisk clears the
     * maps first.
     */
    fun load() {
        runCatching {
            json.decodeFromString(ListSerializer(Note.serializer()), notesFile.readText())
                .forEach { notes[it.id] = it }
        }
        runCatching {
            json.decodeFromString(ListSerializer(Folder.serializer()), foldersFile.readText())
                .forEach { folders[it.id] = it }
        }
    }

    /**
     * Discards in-memory state, including unsaved dirty flags, and replaces it with the file
     * contents.
     */
    fun reloadFromDisk() { notes.clear(); folders.clear(); load() }

    /**
     * immediate is passed through unchanged. logout uses true right after wiping the maps.
     */
    fun persist(immediate: Boolean = false) {
        // Each call replaces the pending write, so rapid edits produce one write (Persist.kt).
        saveJob?.cancel()
        saveJob = scope.launch { br.com.zenteria.h6notas.data.persist(immediate) }
    }

    /**
     * Writes every session field in one pass. A null user clears the stored user JSON.
     */
    fun saveMeta() {
        prefs.token = Api.token
        prefs.cursor = cursor
        prefs.localMode = localMode
        prefs.lockVerifier = lockVerifier
        prefs.userJson = user?.let { json.encodeToString(User.serializer(), it) }
        prefs.settingsJson = json.encodeToString(Settings.serializer(), settings)
    }

    // ── Toast ───────────────────────────────────────────────────────────────
    fun show(text: String, icon: String = "sparkle", action: String? = null, onAction: (() -> Unit)? = null) {
        // Replaces any toast still shown, so only the latest message and its action remain.
        toast = ToastMsg(text, icon, action, onAction)
    }

    // ══════════════════════════════════════════════════════════════════════
    // CRUD de notas
    // ══════════════════════════════════════════════════════════════════════
    fun createNote(
        folderId: String? = null,
        content: NoteContent = NoteContent.empty(),
        color: String? = null,
        status: String? = null,
        reminder: Long? = null,
        pinned: Boolean = false,
    ): Note {
        // pasta sem permissão de escrita não recebe a nota
        val fid = folderId?.let { f -> if (folders[f]?.canEdit == false) null else f }
        // se a pasta informada é compartilhada, a nota herda o mesmo dono
        val ownId = fid?.let { folders[it]?.shared?.owner?.id } ?: user?.id
        // At this point fid is null only for a known read-only folder. An id missing from folders
        // is kept as given. A folder shared by user 7 makes ownerId 7; otherwise the current user
        // owns the note.
        val n = Note(
            folderId = fid, ownerId = ownId, content = content,
            pinned = pinned, color = color, status = status, reminderAt = reminder,
            dirty = true,
        ).withMeta()
        // Saved as dirty, so the next sync uploads it even when created offline.
        notes[n.id] = n
        persist(); scheduleSync()
        // Only notes created with a reminder are scheduled. Later reminder changes go through
        // update.
        if (reminder != null) Reminders.schedule(app, n)
        return n
    }

    /** Devolve se a nota mudou: false quando ela não existe ou é só de leitura. */
    fun update(id: String, keepTime: Boolean = false, change: (Note) -> Note): Boolean {
        // change receives the current note and must return the whole new note. A missing id
        // returns false without any toast.
        val old = notes[id] ?: return false
        if (!old.canEdit) { show("Você só tem permissão de leitura nesta nota."); return false }
        // withMeta is reapplied only when the content differs, so a flag-only change such as
        // pinning leaves derived fields alone.
        val next = change(old).let { if (it.content != old.content) it.withMeta() else it }
        // keepTime keeps the old updatedAt, for example so a change does not move the note in the
        // "updated" sort order. The note is still marked dirty.
        val stamped = next.copy(updatedAt = if (keepTime) old.updatedAt else now(), dirty = true)
        notes[id] = stamped
        // Content edits wait 1500 ms before syncing so typing collapses into one upload. Other
        // field changes wait 400 ms.
        persist(); scheduleSync(if (stamped.content != old.content) 1500 else 400)
        // Reschedules only when reminderAt actually changed, including when it was set to null.
        if (stamped.reminderAt != old.reminderAt) Reminders.schedule(app, stamped)
        return true
    }

    /**
     * Trashing also unpins and stamps deletedAt. The note keeps its folder so restore can put it
     * back.
     */
    fun trash(id: String): Boolean {
        val changed = update(id) { it.copy(pinned = false, deletedAt = now()) }
        Reminders.cancel(app, id)
        return changed
    }

    /**
     * Returns update's Boolean. A folder that is missing or in the trash sends the note to the
     * inbox, so a note in trashed folder "abc" comes back with folderId null.
     */
    fun restore(id: String) =
        update(id) { n ->
            val fid = n.folderId?.let { f ->
                if (folders[f] == null || folders[f]!!.deletedAt != null) null else f
            }
            n.copy(folderId = fid, deletedAt = null)
        }

    /** Exclusão definitiva: marca purged pra sincronizar a permanência. */
    fun purge(id: String) {
        // Unknown ids are ignored.
        val n = notes[id] ?: return
        // Without a login there is no server to tell, so the note is removed at once.
        if (!isLoggedIn()) { notes.remove(id); persist(); return }
        // Logged in, a blanked tombstone stays in the map until doSync sees the server applied it,
        // and then removes it.
        notes[id] = n.copy(purged = true, title = "", content = NoteContent(), plain = "", updatedAt = now(), dirty = true)
        persist(); scheduleSync(300)
    }

    /**
     * Every block gets a new id. Only the first block's text gets the " (cópia)" suffix.
     */
    fun duplicate(id: String): Note? {
        val n = notes[id] ?: return null
        val content = NoteContent(blocks = n.content.blocks.mapIndexed { i, b ->
            b.copy(id = newBlockId(), text = if (i == 0) "${b.text} (cópia)" else b.text)
        })
        // A note shared with the user is copied into the inbox, not into the owner's folder. Only
        // blocks and color are carried over; pinned, status and reminder start at their defaults.
        return createNote(if (n.shared == null) n.folderId else null, content, n.color)
    }

    /**
     * Only items already in the trash and not yet purged are affected. Notes go through purge, so
     * without a login they disappear at once.
     */
    fun emptyTrash() {
        notes.values.filter { it.deletedAt != null && !it.purged }.forEach { purge(it.id) }
        // Folders go through updateFolder, so read-only folders are skipped. Without a login they
        // are deleted outright, like notes in purge.
        folders.values.filter { it.deletedAt != null && !it.purged }.forEach {
            if (!isLoggedIn()) { folders.remove(it.id); persist() } else updateFolder(it.id) { f -> f.copy(purged = true) }
        }
    }

    /**
     * Example: with a 30-day window, a note trashed 31 days ago is older than the limit and gets
     * purged. Notes not in the trash map to Long.MAX_VALUE and never qualify. Only notes are
     * auto-purged, not folders.
     */
    private fun autoPurge() {
        val limit = now() - 30 * PtDate.DAY
        notes.values.filter { (it.deletedAt ?: Long.MAX_VALUE) < limit && !it.purged }.forEach { purge(it.id) }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Pastas
    // ══════════════════════════════════════════════════════════════════════
    fun path(id: String?): List<Folder> {
        // Walks parentId links upward and inserts each folder at the front, so the list runs from
        // root to the given folder.
        val out = mutableListOf<Folder>(); var cur = id?.let { folders[it] }; var g = 0
        // The g counter stops after 10 steps, so a parent cycle cannot loop forever. A missing
        // parent ends the walk early.
        while (cur != null && g < 10) { out.add(0, cur); cur = cur.parentId?.let { folders[it] }; g++ }
        return out
    }
    /**
     * Counts the folder and its ancestors. depth(null) is 0, and a root folder has depth 1.
     */
    fun depth(id: String?): Int = path(id).size
    /**
     * Trashed and purged folders are hidden. Folders are ordered by their sort field, with name as
     * the tie-breaker.
     */
    fun children(pid: String?): List<Folder> =
        folders.values.filter { it.parentId == pid && it.deletedAt == null && !it.purged }.sortedWith(compareBy({ it.sort }, { it.name }))
    /**
     * Recursive pre-order listing: each child is followed by its own descendants. It inherits
     * children's filter, so trashed branches are skipped.
     */
    fun descendants(id: String): List<Folder> = children(id).flatMap { listOf(it) + descendants(it.id) }
    /**
     * Levels from this folder down: 1 for a folder with no live children, 2 if its deepest child
     * is a leaf.
     */
    fun subtreeDepth(id: String): Int = 1 + (children(id).maxOfOrNull { subtreeDepth(it.id) } ?: 0)

    /**
     * Counts only live notes. deep also counts notes in live subfolders at any depth.
     */
    fun count(folderId: String, deep: Boolean = true): Int {
        val ids = setOf(folderId) + if (deep) descendants(folderId).map { it.id } else emptyList()
        return notes.values.count { it.isLive && it.folderId in ids }
    }

    /**
     * A folder counts as locked when it or any ancestor is locked.
     */
    fun isFolderLocked(id: String?): Boolean = path(id).any { it.locked }

    fun createFolder(name: String, parent: String? = null, icon: String = "folder", color: String? = null): Folder? {
        // Example: a parent at depth 5 gives 5 + 1 = 6, which is over the limit. With no parent,
        // depth(null) + 1 = 1.
        if (depth(parent) + 1 > 5) { show("Limite de 5 níveis de pastas atingido."); return null }
        val p = parent?.let { folders[it] }
        // The new folder inherits the parent's share and owner. Color falls back to the parent's,
        // then "violet". sort places it after the existing siblings.
        val f = Folder(
            parentId = parent, ownerId = p?.shared?.owner?.id ?: user?.id, name = name.take(120),
            icon = icon, color = color ?: p?.color ?: "violet", sort = children(parent).size,
            shared = p?.shared, dirty = true,
        )
        folders[f.id] = f; persist(); scheduleSync(); return f
    }

    /**
     * Unlike update, it returns nothing. A missing id does nothing, and a read-only folder only
     * shows a toast.
     */
    fun updateFolder(id: String, change: (Folder) -> Folder) {
        val old = folders[id] ?: return
        if (!old.canEdit) { show("Permissão somente de leitura."); return }
        val next = change(old)
        // The cycle and depth checks run only when the parent changes. Renames and recolors skip
        // them.
        if (next.parentId != old.parentId) {
            if (next.parentId != null) {
                // Moving a folder into itself or into one of its own descendants would cut the
                // branch off from the root, so it is refused.
                if (next.parentId == id || descendants(id).any { it.id == next.parentId }) {
                    show("Não é possível mover uma pasta para dentro dela mesma."); return
                }
            }
            // Example: a target parent at depth 3 plus a subtree 3 levels deep gives 6, which is
            // refused. Moving to the root gives depth(null) = 0.
            if (depth(next.parentId) + subtreeDepth(id) > 5) {
                show("Esse movimento passaria de 5 níveis de pastas."); return
            }
        }
        // The result of change is stored with a fresh updatedAt and marked dirty for upload.
        folders[id] = next.copy(updatedAt = now(), dirty = true)
        persist(); scheduleSync()
    }

    /**
     * One timestamp t is shared by the whole branch. restoreFolder later uses that exact value to
     * find what was trashed together.
     */
    fun trashFolder(id: String) {
        val t = now()
        val ids = setOf(id) + descendants(id).map { it.id }
        ids.forEach { i -> folders[i]?.let { folders[i] = it.copy(deletedAt = t, updatedAt = t, dirty = true) } }
        // Notes already in the trash keep their own earlier deletedAt, so restoring the folder
        // leaves them trashed.
        notes.values.filter { it.folderId in ids && it.deletedAt == null }
            .forEach { notes[it.id] = it.copy(deletedAt = t, updatedAt = t, dirty = true) }
        persist(); scheduleSync()
    }

    /**
     * Only a trashed folder can be restored; otherwise it returns early.
     */
    fun restoreFolder(id: String) {
        val f = folders[id] ?: return
        val t = f.deletedAt ?: return
        // Picks folders trashed in the same batch (same deletedAt) that have this folder on their
        // path. path follows parentId links whether or not they are trashed, so the whole branch
        // is found.
        val roots = folders.values.filter { it.deletedAt == t && path(it.id).any { a -> a.id == id } }
        val ids = setOf(id) + roots.map { it.id }
        ids.forEach { i ->
            folders[i]?.let {
                folders[i] = it.copy(
                    deletedAt = null, updatedAt = now(), dirty = true,
                    parentId = if (i == id) it.parentId?.let { p -> folders[p]?.deletedAt }.let { dead -> if (dead != null) null else it.parentId } else it.parentId,
                )
            }
        }
        // Brings back only notes trashed with this batch. Notes trashed earlier stay in the trash.
        notes.values.filter { it.folderId in ids && it.deletedAt == t }
            .forEach { notes[it.id] = it.copy(deletedAt = null, updatedAt = now(), dirty = true) }
        persist(); scheduleSync()
    }

    // ══════════════════════════════════════════════════════════════════════
    // Queries
    // ══════════════════════════════════════════════════════════════════════
    fun query(scope: String, q: String = "", tag: String? = null, deep: Boolean = false): List<Note> {
        // scope has the form "type:arg". For example "folder:abc" gives type "folder" and arg
        // "abc"; "inbox" gives arg "".
        val type = scope.substringBefore(":"); val arg = scope.substringAfter(":", "")
        // Purged tombstones never show up, not even in the trash view.
        var list = notes.values.filter { !it.purged }
        list = when (type) {
            "inbox" -> list.filter { it.isLive && it.folderId == null && it.shared == null }
            "folder" -> {
                // deep widens a folder view to notes in its live subfolders.
                val ids = setOf(arg) + if (deep) descendants(arg).map { it.id } else emptyList()
                list.filter { it.isLive && it.folderId in ids }
            }
            "pinned" -> list.filter { it.isLive && (it.pinned || it.favorite) }
            "checklists" -> list.filter { it.isLive && it.content.checks.second > 0 }
            "reminders" -> list.filter { it.isLive && it.reminderAt != null }
            "shared" -> list.filter { it.isLive && (it.shared != null || (it.shareCount ?: 0) > 0 || it.folderId?.let { f -> folders[f]?.shared } != null) }
            "locked" -> list.filter { it.isLive && it.locked }
            "archived" -> list.filter { it.archived && it.deletedAt == null }
            "trash" -> list.filter { it.deletedAt != null }
            "tag" -> list.filter { it.isLive && it.tags.contains(arg) }
            else -> list.filter { it.isLive }
        }
        // The optional tag filter narrows any scope, after the scope filter.
        if (tag != null) list = list.filter { it.tags.contains(tag) }
        val nq = q.trim().norm()
        if (nq.isNotEmpty()) {
            // A query of "ma #x" gives the terms "ma" and "#x". Splitting on single spaces and
            // dropping empty pieces handles repeated spaces.
            val terms = nq.split(" ").filter { it.isNotEmpty() }
            val scored = list.mapNotNull { n ->
                val t = n.title.norm(); val b = if (n.locked) "" else n.plain.norm()
                var score = 0; var ok = true
                for (term in terms) {
                    // A term starting with # must match one of the note's tags exactly, without
                    // the #.
                    if (term.startsWith("#")) {
                        if (n.tags.contains(term.drop(1))) score += 5 else { ok = false; break }
                    } else when {
                        // Example: for title "Mapa", "ma" adds 10 because the title starts with
                        // it. A match elsewhere in the title adds 6, a body-only match adds 2, and
                        // a tag term adds 5.
                        t.contains(term) -> score += if (t.startsWith(term)) 10 else 6
                        b.contains(term) -> score += 2
                        else -> { ok = false; break }
                    }
                }
                // Every term must match. The first miss drops the note.
                if (ok) n to score else null
            }
            // Search results are ordered by score and then by most recent update. The sort setting
            // and pinning are not applied.
            return scored.sortedWith(compareByDescending<Pair<Note, Int>> { it.second }.thenByDescending { it.first.updatedAt })
                .map { it.first }
        }
        val cmp: Comparator<Note> = when {
            // The reminders view shows the soonest reminder first. Notes without a time sort last.
            type == "reminders" -> compareBy { it.reminderAt ?: Long.MAX_VALUE }
            settings.sort == "created" -> compareByDescending { it.createdAt }
            settings.sort == "title" -> compareBy { it.title.lowercase() }
            else -> compareByDescending { it.updatedAt }
        }
        val pinCmp = compareByDescending<Note> { it.pinned || it.favorite }
        // Pinned or favorite notes come first, except in the trash and archive views.
        val final = if (type == "trash" || type == "archived") cmp else pinCmp.then(cmp)
        return list.sortedWith(final)
    }

    /**
     * Counts each tag once per live note. Sorted by count, highest first, then alphabetically.
     */
    fun getAllTags(): List<Pair<String, Int>> {
        val map = mutableMapOf<String, Int>()
        notes.values.filter { it.isLive }.forEach { n -> n.tags.forEach { map[it] = (map[it] ?: 0) + 1 } }
        return map.toList().sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
    }

    /**
     * Counts every item not yet confirmed by the server. Tombstones and trashed items are
     * included.
     */
    fun getPendingCount(): Int = notes.values.count { it.dirty } + folders.values.count { it.dirty }

    // ══════════════════════════════════════════════════════════════════════
    // Bloqueio global (senha)
    // ══════════════════════════════════════════════════════════════════════
    fun isUnlocked(): Boolean = now() < unlockedUntil
    /**
     * lockTimeout is in minutes. For example, 5 unlocks for 300000 ms from now.
     */
    fun unlock() { unlockedUntil = now() + settings.lockTimeout * 60_000L }
    fun lockNow() { unlockedUntil = 0 }
    /**
     * A note is hidden when it or any folder above it is locked and the unlock window has expired.
     */
    fun isLockedView(n: Note): Boolean = (n.locked || isFolderLocked(n.folderId)) && !isUnlocked()
    /**
     * Without a stored verifier, no password is accepted. A verifier made in local mode (no user)
     * still matches after logging in.
     */
    fun checkPassword(pw: String): Boolean { val v = lockVerifier ?: return false; return LockCrypto.verifier(pw, user?.id) == v || (user != null && LockCrypto.verifier(pw, null) == v) }

    /** Define/troca a senha de bloqueio de pastas/notas (sincroniza com a conta). */
    fun setLockPassword(pw: String) {
        // The verifier is computed with the user id as input, and it is saved locally before the
        // upload. A failed upload shows its error.
        lockVerifier = LockCrypto.verifier(pw, user?.id)
        // The new verifier is saved right away, and the unlocked window starts at once.
        saveMeta(); unlock()
        if (isLoggedIn()) scope.launch {
            // The upload runs only with a login. In local mode the verifier stays on the device
            // until setSession and the next sync.
            runCatching { Api.post("lock", buildJsonObject { put("lock_verifier", lockVerifier) }) }
                .onFailure { show(it.message ?: "Não foi possível salvar a senha na conta") }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Sessão
    // ══════════════════════════════════════════════════════════════════════
    fun setSession(token: String, u: User) {
        // The server's settings, when present, replace the local ones.
        Api.token = token; user = u; localMode = false
        u.settings?.let { settings = it }
        // adota conteúdo local anterior como dono da nova conta
        notes.values.filter { it.ownerId == null || it.ownerId == 0 }.forEach { notes[it.id] = it.copy(ownerId = u.id, dirty = true) }
        // Items with ownerId null or 0 were made in local mode. They are marked dirty so the next
        // sync uploads them to the new account.
        folders.values.filter { it.ownerId == null || it.ownerId == 0 }.forEach { folders[it.id] = it.copy(ownerId = u.id, dirty = true) }
        // sync(true) sends cursor 0, so the first sync after login fetches everything.
        saveMeta(); persist(); sync(true)
    }

    /**
     * The welcome content is created only when both maps are empty, so an existing local library
     * is kept.
     */
    fun startLocal() {
        localMode = true; saveMeta()
        if (folders.isEmpty() && notes.isEmpty()) {
            // f1 is null only if createFolder refuses. The welcome note then goes to the inbox.
            val f1 = createFolder("Pessoal", null, "heart", "violet")
            createFolder("Trabalho", null, "briefcase", "blue")
            createFolder("Ideias", null, "bulb", "orange")
            createNote(
                f1?.id, NoteContent(blocks = listOf(
                    Block.of("h1", "Bem-vindo(a) ao H6NOTAS ✨"),
                    Block.of("p", "Tudo o que você escreve é salvo **automaticamente**, mesmo **offline**."),
                    Block.of("check", "Toque no + para criar uma nota", false),
                    Block.of("check", "Segure um cartão para ver atalhos", true),
                    Block.of("p", "#boasvindas"),
                )), pinned = true
            )
        }
        // The final state is LOCAL, since there is no server to sync with.
        syncState = SyncState.LOCAL
    }

    fun logout(wipe: Boolean = true) {
        // The call is sent with the token in use now, because the session is cleared below before it runs.
        Api.token?.let { t -> scope.launch { runCatching { Api.raw("logout", buildJsonObject { }, auth = t) } } }
        // Resetting cursor makes the next login do a full sync. lockNow hides locked content at
        // once.
        Api.token = null; user = null; cursor = 0; localMode = false; lockNow()
        // persist(true) writes the now empty lists. With wipe false, local notes stay and can be
        // adopted by the next account.
        if (wipe) { notes.clear(); folders.clear(); persist(true) }
        saveMeta()
    }

    /**
     * runCatching hides every failure, including a reply without "user", where the !! throws. The
     * stored state is then left unchanged.
     */
    suspend fun refreshMe() {
        if (!isLoggedIn()) return
        runCatching {
            val r = Api.get("me")
            user = json.decodeFromJsonElement(User.serializer(), r["user"]!!)
            // A missing unread count resets the badge to 0.
            unread = r["unread"]?.jsonPrimitive?.intOrNull ?: 0
            user?.settings?.let { settings = it }
            saveMeta()
        }
    }

    /**
     * The setting is applied and saved locally first. The upload is fire-and-forget, and its
     * failures are ignored.
     */
    fun saveSettings(change: (Settings) -> Settings) {
        settings = change(settings); saveMeta()
        if (isLoggedIn()) scope.launch {
            runCatching { Api.post("settings", buildJsonObject { put("settings", json.encodeToJsonElement(Settings.serializer(), settings)) }) }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Sync
    // ══════════════════════════════════════════════════════════════════════
    fun scheduleSync(delayMs: Long = 1500) {
        // Each call replaces any pending sync, so a burst of edits ends in one request after the
        // last delay.
        syncJob?.cancel()
        if (!isLoggedIn()) { syncState = SyncState.LOCAL; return }
        if (!online) { syncState = SyncState.OFFLINE; return }
        // If a sync is running, SYNCING stays on screen rather than flipping to PENDING.
        if (syncState != SyncState.SYNCING) syncState = SyncState.PENDING
        syncJob = scope.launch {
            delay(delayMs)
            if (!online) { syncState = SyncState.OFFLINE; return@launch }
            // Dirty items start an incremental sync. With nothing pending and cursor 0 a full sync
            // runs. Otherwise no request is made and the state goes to OK.
            if (getPendingCount() > 0) doSync(false)
            else if (cursor == 0L) doSync(true)
            else syncState = SyncState.OK
        }
    }

    /**
     * Runs at once, with no debounce, and does not cancel a pending scheduleSync.
     */
    fun sync(full: Boolean = false) { scope.launch { doSync(full) } }

    /**
     * The note body is sent as a JSON string inside the object, not as a nested object. Missing
     * optional fields are sent as JSON null.
     */
    private fun noteJson(n: Note) = buildJsonObject {
        put("id", n.id); put("folder_id", n.folderId?.let { JsonPrimitive(it) } ?: JsonNull)
        put("title", n.title); put("content", json.encodeToString(NoteContent.serializer(), n.content))
        put("plain", n.plain); putJsonArray("tags") { n.tags.forEach { add(JsonPrimitive(it)) } }
        put("pinned", n.pinned); put("favorite", n.favorite); put("archived", n.archived)
        put("locked", n.locked); put("purged", n.purged)
        put("color", n.color?.let { JsonPrimitive(it) } ?: JsonNull)
        put("status", n.status?.let { JsonPrimitive(it) } ?: JsonNull)
        put("reminder_at", n.reminderAt?.let { JsonPrimitive(it) } ?: JsonNull)
        put("deleted_at", n.deletedAt?.let { JsonPrimitive(it) } ?: JsonNull)
        put("created_at", n.createdAt); put("updated_at", n.updatedAt)
    }
    /**
     * Folder payload for the sync request.
     */
    private fun folderJson(f: Folder) = buildJsonObject {
        put("id", f.id); put("parent_id", f.parentId?.let { JsonPrimitive(it) } ?: JsonNull)
        put("name", f.name); put("icon", f.icon); put("color", f.color); put("sort", f.sort)
        put("locked", f.locked); put("purged", f.purged)
        put("deleted_at", f.deletedAt?.let { JsonPrimitive(it) } ?: JsonNull)
        put("created_at", f.createdAt); put("updated_at", f.updatedAt)
    }

    /**
     * Only the early returns come before tryLock, so the finally block only unlocks a mutex this
     * call holds.
     */
    suspend fun doSync(full: Boolean) {
        if (!isLoggedIn()) { syncState = SyncState.LOCAL; return }
        if (!online) { syncState = SyncState.OFFLINE; return }
        if (!syncMutex.tryLock()) { scheduleSync(800); return }
        syncState = SyncState.SYNCING
        try {
            // Batches are capped at 300 folders, taken oldest change first, and 150 notes in map
            // order. Anything left stays dirty and is sent by the follow-up sync.
            val dirtyFolders = folders.values.filter { it.dirty }.sortedBy { it.updatedAt }.take(300)
            val dirtyNotes = notes.values.filter { it.dirty }.take(150)
            // Snapshot of updatedAt for each sent id. The request suspends, and edits made
            // meanwhile must not be marked clean.
            val sentVer = (dirtyFolders.map { it.id to it.updatedAt } + dirtyNotes.map { it.id to it.updatedAt }).toMap()
            val body = buildJsonObject {
                // A full sync sends cursor 0 whatever cursor is stored.
                put("cursor", if (full) 0L else cursor)
                put("folders", JsonArray(dirtyFolders.map { folderJson(it) }))
                put("notes", JsonArray(dirtyNotes.map { noteJson(it) }))
            }
            val r = Api.post("sync", body)

            // Example: a note sent with updatedAt 100 and edited to 120 during the request stays
            // dirty. At 100 it is cleared, or removed if it was a purge tombstone.
            r["applied"]?.jsonObject?.let { applied ->
                applied["folders"]?.jsonArray?.let { arr -> arr.mapNotNull { it.jsonPrimitive.contentOrNull }
                    .forEach { id -> folders[id]?.let { f -> if (sentVer[id] == f.updatedAt) { if (f.purged) folders.remove(id) else folders[id] = f.copy(dirty = false) } } } }
                applied["notes"]?.jsonArray?.let { arr -> arr.mapNotNull { it.jsonPrimitive.contentOrNull }
                    .forEach { id -> notes[id]?.let { n -> if (sentVer[id] == n.updatedAt) { if (n.purged) notes.remove(id) else notes[id] = n.copy(dirty = false) } } } }
            }
            // Ids the server refused. Below, the server copy of these replaces the local edit even
            // when the local one is newer.
            val rejectedNotes = r["rejected"]?.jsonObject?.get("notes")?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()
            val rejectedFolders = r["rejected"]?.jsonObject?.get("folders")?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()

            // aplica o que veio do servidor, resolvendo conflito
            r["folders"]?.jsonArray?.forEach { el ->
                val rf = runCatching { json.decodeFromJsonElement(Folder.serializer(), el) }.getOrNull() ?: return@forEach
                // A remote purge removes the item even if it has unsent local changes.
                if (rf.purged) { folders.remove(rf.id); return@forEach }
                val local = folders[rf.id]
                // A dirty local folder newer than the server copy wins unless it was rejected. In
                // every other case the server version is stored as clean.
                if (local != null && local.dirty && local.updatedAt > rf.updatedAt && rf.id !in rejectedFolders) return@forEach
                folders[rf.id] = rf.copy(dirty = false)
            }
            var openedRemoteChanged = false
            r["notes"]?.jsonArray?.forEach { el ->
                val rn = runCatching { json.decodeFromJsonElement(RemoteNote.serializer(), el).toNote() }.getOrNull() ?: return@forEach
                if (rn.purged) { notes.remove(rn.id); return@forEach }
                val local = notes[rn.id]
                // Same rule as for folders: a newer unsent edit survives unless the server
                // rejected it.
                if (local != null && local.dirty && local.updatedAt > rn.updatedAt && rn.id !in rejectedNotes) return@forEach
                // conflito real: cliente e servidor editaram o mesmo conteúdo
                if (local != null && local.dirty && rn.id in rejectedNotes && local.content != rn.content && local.canEdit) {
                    val blocks = local.content.blocks.mapIndexed { i, b -> if (i == 0) b.copy(text = "${b.text} (conflito)") else b }
                    // Before the server version overwrites the note, the local content is kept as
                    // a new dirty note with " (conflito)" on its first block.
                    createNote(if (local.shared == null) local.folderId else null, NoteContent(blocks = blocks))
                    show("Nota editada em dois lugares — guardamos uma cópia “(conflito)”.")
                }
                notes[rn.id] = rn
                // Flags an overwrite of the note open in the editor.
                if (rn.id == editingId) openedRemoteChanged = true
            }
            // remoteVersion is bumped once per sync, however many times the open note changed.
            if (openedRemoteChanged) remoteVersion++

            // remove notas/pastas compartilhadas que saíram do alcance
            val accF = r["access"]?.jsonObject?.get("folders")?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()
            val accN = r["access"]?.jsonObject?.get("notes")?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()
            // A null ownerId counts as the current user's. With no user, meId is -1.
            val meId = user?.id ?: -1
            // Items owned by others are removed once the server stops listing them, unless they
            // have unsent changes.
            folders.values.filter { (it.ownerId ?: meId) != meId && it.id !in accF && !it.dirty }.forEach { folders.remove(it.id) }
            notes.values.filter { (it.ownerId ?: meId) != meId && it.id !in accN && !it.dirty }.forEach { notes.remove(it.id) }

            // A missing cursor keeps the old one.
            cursor = r["cursor"]?.jsonPrimitive?.longOrNull ?: cursor
            // A verifier sent by the server replaces the local one.
            r["lock_verifier"]?.jsonPrimitive?.contentOrNull?.let { lockVerifier = it }
            unread = r["unread"]?.jsonPrimitive?.intOrNull ?: unread

            saveMeta(); persist()
            // All reminders are rebuilt from the merged notes, so ones changed remotely are picked
            // up.
            Reminders.rescheduleAll(app, notes.values.toList())
            lastSync = now(); syncError = null
            // Items beyond the batch caps, or edited during the request, keep the state PENDING.
            syncState = if (getPendingCount() > 0) SyncState.PENDING else SyncState.OK
            // The follow-up sync sends the rest 500 ms later.
            if (getPendingCount() > 0) scheduleSync(500)
        } catch (e: ApiException) {
            // ApiException reports whether the failure was a lost connection. That case shows
            // OFFLINE instead of ERROR.
            syncState = if (e.offline) SyncState.OFFLINE else SyncState.ERROR
            syncError = e.message
        } catch (e: CancellationException) {
            throw e // cancelled by scheduleSync: the sync it schedules takes over, so this is no error
        } catch (e: Exception) {
            // Any other failure, such as a malformed reply, shows ERROR. Dirty flags stay set, so
            // the next sync resends.
            syncState = SyncState.ERROR; syncError = e.message
        } finally {
            // Released on every path, including cancellation, so later syncs are not locked out.
            syncMutex.unlock()
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Estatísticas & Conquistas
    // ══════════════════════════════════════════════════════════════════════
    data class Stats(
        val notes: Int, val folders: Int, val tags: Int, val words: Int,
        val checksDone: Int, val streak: Int, val thisWeek: Int, val orgPct: Int,
        val shared: Int, val points: Int, val level: Int, val levelName: String,
        val levelDesc: String, val nextName: String?, val progress: Float,
        val toNext: Int, val days: Map<Long, Int>,
    )

    /**
     * Every figure counts only notes not in the trash and not purged, so trashing lowers the
     * score.
     */
    fun stats(): Stats {
        val all = notes.values.filter { it.deletedAt == null && !it.purged }
        val days = mutableMapOf<Long, Int>() // início do dia -> atividade
        var words = 0; var checksDone = 0; var withFolder = 0; var shared = 0
        all.forEach { n ->
            listOf(n.createdAt, n.updatedAt).forEach { days[PtDate.startOfDay(it)] = (days[PtDate.startOfDay(it)] ?: 0) + 1 }
            // Each note adds one activity to the day it was created and one to the day it was last
            // updated; a note created and edited on the same day adds 2. Words are runs of
            // non-whitespace in the plain text.
            words += n.plain.split(Regex("\\s+")).count { it.isNotEmpty() }
            checksDone += n.content.checks.first
            // A note counts as organized if it has a folder or at least one tag.
            if (n.folderId != null || n.tags.isNotEmpty()) withFolder++
            if (n.shared != null || (n.shareCount ?: 0) > 0) shared++
        }
        var streak = 0
        var d = PtDate.startOfDay()
        /**
         * If today has no activity yet, counting starts from yesterday, so a streak is kept until
         * the day ends. Activity on the last three days but not today gives 3.
         */
        if (!days.containsKey(d)) d -= PtDate.DAY
        while (days.containsKey(d)) { streak++; d -= PtDate.DAY }
        val weekAgo = now() - 7 * PtDate.DAY
        /**
         * Counts notes created in the last 7 × 24 hours, not since the calendar week began.
         */
        val thisWeek = all.count { it.createdAt >= weekAgo }
        val folderN = folders.values.count { it.deletedAt == null && !it.purged }
        val tagsN = getAllTags().size
        /**
         * Integer percentage, rounded down: 3 organized notes out of 7 gives 42.
         */
        val orgPct = if (all.isEmpty()) 0 else withFolder * 100 / all.size
        /**
         * Example: 5 notes, 2 folders, 3 tags, 4 checks, a 2-day streak, 1 shared note and 500
         * words give 50+30+24+8+24+20+10 = 166.
         */
        val points = all.size * 10 + folderN * 15 + tagsN * 8 + checksDone * 2 + streak * 12 + shared * 20 + words / 50
        val ladder = listOf(
            Triple(0, "Semente", "Começando a jornada"),
            Triple(80, "Rascunho", "Primeiras ideias no papel"),
            Triple(250, "Organizado", "Tudo no seu lugar"),
            Triple(600, "Estrategista", "Ideias com estrutura"),
            Triple(1200, "Mestre das Notas", "Organização de outro nível"),
            Triple(2500, "Lenda H6", "Você é referência"),
        )
        var idx = 0
        /**
         * idx ends on the last level whose threshold points reach. The thresholds rise, so 166
         * gives idx 1, "Rascunho".
         */
        ladder.forEachIndexed { i, t -> if (points >= t.first) idx = i }
        val cur = ladder[idx]; val next = ladder.getOrNull(idx + 1)
        /**
         * Share of the way to the next level: (166 − 80) / (250 − 80) ≈ 0.51. The top level
         * reports 1.
         */
        val progress = if (next == null) 1f else (points - cur.first).toFloat() / (next.first - cur.first)
        /**
         * Level numbers start at 1. toNext is 250 − 166 = 84 in the example, and 0 at the top
         * level.
         */
        return Stats(all.size, folderN, tagsN, words, checksDone, streak, thisWeek, orgPct,
            shared, points, idx + 1, cur.second, cur.third, next?.second, progress, (next?.first ?: points) - points, days)
    }
}
