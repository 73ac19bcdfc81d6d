/*
 * Describes a note as the server sends it in JSON, mapping snake_case keys to properties and
 * filling defaults for absent keys, then turns it into the app's Note. The content string holds
 * serialized NoteContent that toNote decodes, while the other fields pass through.
 */
package br.com.zenteria.h6notas.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so a payload carrying only id still decodes, with
 * timestamps set to 0.
 */
@Serializable
data class RemoteNote(
    val id: String,
    @SerialName("folder_id") val folderId: String? = null,
    val title: String = "",
    val content: String? = null,
    val plain: String? = null,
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
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("updated_at") val updatedAt: Long = 0,
    // Metadados do servidor: quem é o dono e a info de compartilhamento.
    @SerialName("owner_id") val ownerId: Int? = null,
    val shared: ShareInfo? = null,
    @SerialName("share_count") val shareCount: Int? = null,
    // Slug público da nota, quando houver.
    @SerialName("public_slug") val publicSlug: String? = null,
) {
    /** Converte o envelope remoto em [Note]; conteúdo inválido vira um único parágrafo com o texto bruto. */
    fun toNote(): Note {
        val c = try {
            // Null or blank content yields an empty NoteContent without attempting a parse.
            if (content.isNullOrBlank()) NoteContent()
            else json.decodeFromString(NoteContent.serializer(), content)
        } catch (e: Exception) {
            // Any decode failure keeps the raw string as one "p" block, so content "hello" becomes
            // a single paragraph "hello" instead of being lost.
            NoteContent(blocks = listOf(Block.of("p", content ?: "")))
        }
        // A null plain becomes an empty string, and the trailing false is passed by position to
        // the Note parameter after publicSlug.
        return Note(
            id = id,
            folderId = folderId,
            title = title,
            content = c,
            plain = plain ?: "",
            tags = tags,
            pinned = pinned,
            favorite = favorite,
            archived = archived,
            locked = locked,
            color = color,
            status = status,
            reminderAt = reminderAt,
            deletedAt = deletedAt,
            purged = purged,
            createdAt = createdAt,
            updatedAt = updatedAt,
            ownerId = ownerId,
            shared = shared,
            shareCount = shareCount,
            publicSlug = publicSlug,
            false,
        )
    }
}
