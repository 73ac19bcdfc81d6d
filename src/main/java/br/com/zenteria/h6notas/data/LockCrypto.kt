/*
 * Turns a password into a verifier using PBKDF2-HMAC-SHA256, and hashes strings with SHA-256; both
 * results come back as lowercase hex.
 */
package br.com.zenteria.h6notas.data

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Derivação do verificador (PBKDF2-SHA256, 100k iterações, salt fixo pelo uid).
 */
object LockCrypto {

    fun verifier(password: String, userId: Int?): String {
        // The salt depends only on the user id, or "local" when it is null, so the same password
        // and user always give the same verifier.
        val salt = "h6notas:" + (userId?.toString() ?: "local")
        val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(Charsets.UTF_8), 100_000, 256)
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // The 256-bit key is 32 bytes, and each byte becomes two hex digits, so the result is 64
        // characters.
        return f.generateSecret(spec).encoded.joinToString("") { "%02x".format(it) }
    }

    /** SHA-256 em hex. */
    fun sha(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
