/*
 * Models a serializable folder record with snake_case JSON keys for multi-word fields, and derives
 * from its sharing data whether the folder may be edited.
 */
package br.com.zenteria.h6notas.data

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys, and each new instance without
 * an explicit id gets a fresh random UUID string.
 */
@Serializable
data class Folder(
  val id: String = UUID.randomUUID().toString(),
  @SerialName("parent_id") val parentId: String? = null,
  val name: String = "Pasta",
  val icon: String? = "folder",
  val color: String? = "violet",
  val sort: Int = 0,
  val locked: Boolean = false,
  @SerialName("deleted_at") val deletedAt: Long? = null,
  val purged: Boolean = false,
  @SerialName("created_at") val createdAt: Long = now(),
  @SerialName("updated_at") val updatedAt: Long = now(),
  @SerialName("owner_id") val ownerId: Int? = null,
  val shared: ShareInfo? = null,
  @SerialName("share_count") val shareCount: Int? = null,
  val dirty: Boolean = false,
) {
  /**
   * Getter-only, so it is not serialized; an unshared folder is editable, a shared one only when
   * permission equals exactly "edit", so any other value makes it read-only.
   */
  val canEdit: Boolean get() = shared == null || shared.permission == "edit"
}
