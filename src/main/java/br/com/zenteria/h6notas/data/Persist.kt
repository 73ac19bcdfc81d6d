/*
 * Saves all notes and folders to their files, after an optional 350 ms wait, then refreshes the
 * home-screen widgets.
 */
package br.com.zenteria.h6notas.data

import br.com.zenteria.h6notas.widget.Widgets
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

internal suspend fun persist(immediate: Boolean = false) {
    // Without immediate, the wait comes before the snapshot is taken, so edits made during the
    // delay are still saved.
    if (!immediate) delay(350)
    // Both lists are copied before switching to the IO dispatcher, so the writes serialize a fixed
    // set of items.
    val notesSnap = Store.notes.values.toList()
    val foldersSnap = Store.folders.values.toList()
    withContext(Dispatchers.IO) {
        runCatching {
            // Writing to a temporary file and then renaming it means the target is only replaced
            // once the whole text has been written.
            val tmp = File(Store.app.filesDir, "notes.tmp")
            tmp.writeText(json.encodeToString(ListSerializer(Note.serializer()), notesSnap))
            tmp.renameTo(Store.notesFile)
        }
        // Folders have their own runCatching, so a failure while saving notes does not skip them.
        runCatching {
            val tmp = File(Store.app.filesDir, "folders.tmp")
            tmp.writeText(json.encodeToString(ListSerializer(Folder.serializer()), foldersSnap))
            tmp.renameTo(Store.foldersFile)
        }
    }
    // Atualiza os widgets da tela inicial após gravar o snapshot.
    Widgets.refresh(Store.app)
}
