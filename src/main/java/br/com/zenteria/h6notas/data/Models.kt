/*
 * Shared helpers: a tolerant JSON codec, the wall clock in milliseconds, short random ids, and
 * accent-free lowercase text for comparing.
 */
package br.com.zenteria.h6notas.data

import java.text.Normalizer
import java.util.UUID
import kotlinx.serialization.json.Json

val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
    isLenient = true
    // Nulls for non-null properties or unknown enum values fall back to property defaults.
    coerceInputValues = true
}

fun now(): Long = System.currentTimeMillis()

/** 10-char hex id. */
fun newBlockId(): String = UUID.randomUUID().toString().replace("-", "").take(10)

/** Lowercase, strip diacritics. */
fun String.norm(): String = Normalizer
    .normalize(this, Normalizer.Form.NFD)
    .replace("\\p{Mn}+".toRegex(), "")
    .lowercase()
