package br.com.zenteria.h6notas.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============================================================
// Tipos de domínio
// ============================================================
@Serializable
data class Settings(
    val theme: String = "light",
    val accent: String = "violet",
    val view: String = "cards",
    val sort: String = "updated",
    @SerialName("email_shared") val emailShared: Boolean = true,
    @SerialName("email_friends") val emailFriends: Boolean = true,
    @SerialName("email_weekly") val emailWeekly: Boolean = true,
    @SerialName("push_shared") val pushShared: Boolean = true,
    @SerialName("push_reminders") val pushReminders: Boolean = true,
    @SerialName("checked_to_bottom") val checkedToBottom: Boolean = true,
    @SerialName("biometric_app") val biometricApp: Boolean = false,
    @SerialName("lock_timeout") val lockTimeout: Int = 5,
    @SerialName("editor_size") val editorSize: Int = 17,
    @SerialName("kanban_by") val kanbanBy: String = "status",
)
