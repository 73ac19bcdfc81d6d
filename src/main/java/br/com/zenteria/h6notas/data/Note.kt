package br.com.zenteria.h6notas.data

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing id or timestamp on decode gets a fresh value.
 */
@Serializable
data class Note(
    val id: String = UUID.randomUUID().toString(),
    @SerialName("folder_id") val folderId: String? = null,
    val title: String = "",
    val content: NoteContent = NoteContent.empty(),
    val plain: String = "",
    val tags: List<String> = emptyList(),
    val pinned: Boolean = false,
    val favorite: Boolean = false,
    val archived: Boolean = false,
    val locked: Boolean = false,
    val color: String? = null,
    val status: String? = null,
    @SerialName("reminder_at") val reminderAt: Long? = null,
    @SerialName("deleted_at") val deletedAt: Long? = null,
    val purged: Boolean = false,
    @SerialName("created_at") val createdAt: Long = now(),
    @SerialName("updated_at") val updatedAt: Long = now(),

    @SerialName("owner_id") val ownerId: Int? = null,
    val shared: ShareInfo? = null,
    @SerialName("share_count") val shareCount: Int? = null,
    @SerialName("public_slug") val publicSlug: String? = null,

    val dirty: Boolean = false,
) {
    /**
     * A note is live only while it is not deleted, archived or purged.
     */
    val isLive get() = deletedAt == null && !archived && !purged
    // Nota recebida por OUTRO usuário com permissão só de leitura: sem edição.
    val canEdit get() = shared == null || shared.permission == "edit"

    // Deriva o preview a partir do `plain`. Nota travada NUNCA vaza conteúdo.
    // Descarta a 1ª linha se ela duplica o título.
    val preview: String
        get() {
            if (locked) return ""
            val lines = plain.lines().map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
            // The title is compared untrimmed against trimmed lines, and only the first line is
            // dropped. For example, plain "Ideas\n\n  buy milk \ncall" with title "Ideas" gives
            // "buy milk call".
            if (lines.firstOrNull() == title) lines.removeAt(0)
            // The preview is capped at 200 characters after joining.
            return lines.joinToString(" ").take(200)
        }

    // Re-deriva título, texto e tags a partir do conteúdo.
    fun withMeta(): Note = copy(title = content.title, plain = content.plain, tags = Tags.extract(content.plain))
}
