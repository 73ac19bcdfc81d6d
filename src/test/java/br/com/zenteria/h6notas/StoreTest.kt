/*
 * Checks Store without an account. Notes, folders and trash state written to notes.json come back
 * after freshStart. Folder nesting stops at five levels, both for new folders and for moves.
 * Store.query filters, scores and orders notes as expected. Notes for the query test go straight
 * into Store.notes through put, bypassing createNote, so their timestamps, pin, lock, trash,
 * reminder and folder are exactly as given.
 */
package br.com.zenteria.h6notas

import br.com.zenteria.h6notas.data.Note
import br.com.zenteria.h6notas.data.NoteContent
import br.com.zenteria.h6notas.data.Settings
import br.com.zenteria.h6notas.data.Store
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Storage (local, no account), the 5-level folder limit and Store.query's filters, scores and order. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @get:Rule val fresh = FreshStart()

    private fun md(s: String) = NoteContent.fromMarkdown(s)

    @Test fun notesKeepTheirStateAcrossANewProcessStart() {
        val folder = Store.createFolder("Casa")!!
        val a = Store.createNote(folder.id, md("Compras\npão"))
        // The edit adds a body line and a #casa tag, which after reload must show up as plain text
        // and as the tag list ["casa"].
        Store.update(a.id) { it.copy(content = md("Compras\npão\nleite #casa")) }
        Store.trash(a.id)
        assertEquals(listOf(a.id), Store.query("trash").map { it.id })
        Store.restore(a.id)
        val b = Store.createNote(content = md("Rascunho"))
        // b is trashed and then purged, so it must be absent from the saved file, while the
        // trashed c must still be there.
        Store.trash(b.id); Store.purge(b.id)
        val c = Store.createNote(content = md("Velha"))
        Store.trash(c.id)
        Store.persist(true)
        val file = File(Store.app.filesDir, "notes.json")
        // The file is polled because persist writes asynchronously. It must hold the edited body
        // and c's id, and lack b's id.
        waitFor { file.exists() && file.readText().let { "leite" in it && c.id in it && b.id !in it } }

        freshStart() // same files, empty memory: what a new process loads
        // Only a and c survive the reload; the purged b is gone.
        assertEquals(setOf(a.id, c.id), Store.notes.keys)
        val n = Store.notes[a.id]!!
        assertNull(n.deletedAt)
        assertEquals("Compras", n.title); assertTrue("leite" in n.plain); assertEquals(listOf("casa"), n.tags)
        assertEquals("Casa", Store.folders[folder.id]?.name)
        assertEquals(listOf(a.id), Store.query("folder:${folder.id}").map { it.id })
        assertEquals(listOf(c.id), Store.query("trash").map { it.id })
        // restoring a note whose folder is in the trash puts it in the inbox
        Store.trashFolder(folder.id)
        Store.restore(a.id)
        assertNull(Store.notes[a.id]!!.folderId)
    }

    @Test fun foldersNestFiveLevelsAndNoFurther() {
        var parent: String? = null
        // Each folder is created under the previous one, and also moves parent down a level,
        // giving a chain of depths 1 to 5.
        val ids = (1..5).map { i -> Store.createFolder("Nível $i", parent)!!.id.also { parent = it } }
        assertEquals(5, Store.depth(ids.last()))
        // A sixth level is refused: createFolder returns null, sets the limit toast and adds no
        // folder.
        assertNull(Store.createFolder("Nível 6", ids.last()))
        assertEquals("Limite de 5 níveis de pastas atingido.", Store.toast?.text)
        assertEquals(5, Store.folders.size)
        // moves: a 2-level subtree may go under level 3 (3 + 2 = 5) but not under level 4
        val top = Store.createFolder("Solta")!!; val sub = Store.createFolder("Filha", top.id)!!
        // top with its child is 2 levels deep; under ids[3] at level 4 that gives 4 + 2 = 6, so
        // the move is dropped and top keeps a null parent.
        Store.updateFolder(top.id) { it.copy(parentId = ids[3]) }
        assertNull(Store.folders[top.id]!!.parentId)
        Store.updateFolder(top.id) { it.copy(parentId = ids[2]) }
        assertEquals(5, Store.depth(sub.id))
        // nor into its own descendant
        Store.updateFolder(ids[0]) { it.copy(parentId = ids[1]) }
        assertNull(Store.folders[ids[0]]!!.parentId)
    }

    /**
     * withMeta() runs before the note is stored, and the tests then read title, plain and tags
     * from the stored note.
     */
    private fun put(
        text: String, updated: Long, created: Long = updated, pinned: Boolean = false, locked: Boolean = false,
        deleted: Long? = null, reminder: Long? = null, folder: String? = null,
    ) = Note(
        content = md(text), updatedAt = updated, createdAt = created, pinned = pinned, locked = locked,
        deletedAt = deleted, reminderAt = reminder, folderId = folder,
    ).withMeta().also { Store.notes[it.id] = it }

    /**
     * Titles of Store.query's results for the scope and query, in the order returned.
     */
    private fun titles(scope: String, q: String = "") = Store.query(scope, q).map { it.title }

    @Test fun querySearchScoresAndSorting() {
        put("Mercado da semana\nfrutas #casa", 1000)
        put("Supermercado\nlista", 2000)
        put("Ideias\nir ao mercado #casa", 3000)
        put("Mercado novo", 500)
        put("Mercearia", 4000)
        put("Segredo\nmercado", 5000, locked = true)
        put("Mercado velho", 6000, deleted = 1)
        // title start 10, title 6, body 2; ties newest first; accents/case/spaces ignored; locked bodies unsearched
        assertEquals(listOf("Mercado da semana", "Mercado novo", "Supermercado", "Ideias"), titles("all", "  MÉRCADO "))
        // every term must match; #tag is an exact tag (+5)
        assertEquals(listOf("Mercado da semana", "Ideias"), titles("all", "mercado #casa"))
        // The tag "casa" is not matched by the prefix "#cas".
        assertEquals(emptyList<String>(), titles("all", "#cas"))

        Store.notes.clear()
        put("Cenoura", updated = 3000, created = 1000)
        put("abacate", updated = 1000, created = 2000)
        put("Banana", updated = 2000, created = 3000, folder = "f1")
        put("Zebra", updated = 0, created = 0, pinned = true)
        // Default order: pinned Zebra first despite updated 0, then updated descending: 3000,
        // 2000, 1000.
        assertEquals(listOf("Zebra", "Cenoura", "Banana", "abacate"), titles("all"))
        // Banana is in folder f1, so the inbox leaves it out.
        assertEquals(listOf("Zebra", "Cenoura", "abacate"), titles("inbox"))
        Store.settings = Settings(sort = "created")
        // Created descending after the pin: Banana 3000, abacate 2000, Cenoura 1000.
        assertEquals(listOf("Zebra", "Banana", "abacate", "Cenoura"), titles("all"))
        Store.settings = Settings(sort = "title")
        // Title order ignores case, so lower-case abacate comes before Banana; Zebra still leads
        // because it is pinned.
        assertEquals(listOf("Zebra", "abacate", "Banana", "Cenoura"), titles("all"))
        // the trash ignores pins; reminders go soonest first
        put("Lixo zebra", 1000, pinned = true, deleted = 5)
        put("Lixo abacate", 2000, deleted = 5)
        // In the trash the pinned "Lixo zebra" gets no priority.
        assertEquals(listOf("Lixo abacate", "Lixo zebra"), titles("trash"))
        put("Depois", 1, reminder = 9000)
        put("Antes", 2, reminder = 8000)
        // Reminder 8000 comes before 9000.
        assertEquals(listOf("Antes", "Depois"), titles("reminders"))
    }
}
