package br.com.zenteria.h6notas.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Publish/unpublish the note on the server, store the public slug and copy the page URL to the clipboard. */
class PublishNoteTask(
    private val noteId: String,
    private val on: Boolean,
    private val pub: MutableState<String?>,
    private val clip: ClipboardManager,
) {
    suspend operator fun invoke() {
        // Any failure is shown as a toast.
        runCatching {
            val body = buildJsonObject { put("id", noteId); put("on", on) }
            val obj = Api.post("note/publish", body)
            // A missing or JSON-null slug sets pub to null.
            pub.value = obj["slug"]?.jsonPrimitive?.contentOrNull
            // The copy and the toast happen only when the response carries a url.
            obj["url"]?.jsonPrimitive?.contentOrNull?.let {
                clip.setText(AnnotatedString(it))
                Store.show("Nota publicada 🌐 Link copiado!")
            }
        }.onFailure { Store.show(it.message ?: "Não foi possível publicar a nota") }
    }
}
