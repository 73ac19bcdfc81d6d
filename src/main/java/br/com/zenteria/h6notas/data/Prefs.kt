package br.com.zenteria.h6notas.data

import android.content.Context
import android.content.SharedPreferences

/** Preferências persistentes (token, cache do usuário, configs). */
class Prefs(ctx: Context) {
    /**
     * Every property reads and writes this one private "h6notas" file. apply() updates memory at
     * once and writes to disk in the background.
     */
    val sp: SharedPreferences = ctx.getSharedPreferences("h6notas", Context.MODE_PRIVATE)

    /**
     * Setting null removes the key, so the getter returns null again.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply() }

    /**
     * Reads 0 until a value has been stored.
     */
    var cursor: Long
        get() = sp.getLong("cursor", 0)
        set(v) { sp.edit().putLong("cursor", v).apply() }

    var localMode: Boolean
        get() = sp.getBoolean("local", false)        // modo local
        set(v) { sp.edit().putBoolean("local", v).apply() }

    var lockVerifier: String?
        get() = sp.getString("lockVerifier", null)
        set(v) { sp.edit().putString("lockVerifier", v).apply() }

    var userJson: String?
        get() = sp.getString("user", null)
        set(v) { sp.edit().putString("user", v).apply() }

    var settingsJson: String?
        get() = sp.getString("settings", null)
        set(v) { sp.edit().putString("settings", v).apply() }

    /** state do login social aberto pelo app: o retorno h6notas://auth só vale com ele. */
    var authState: String?
        get() = sp.getString("authState", null)
        set(v) { sp.edit().putString("authState", v).apply() }

    /** Último aviso já exibido — impede repetir o mesmo aviso. */
    var lastNotif: Int
        get() = sp.getInt("lastNotif", 0)
        set(v) { sp.edit().putInt("lastNotif", v).apply() }
}
