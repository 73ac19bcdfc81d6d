package br.com.zenteria.h6notas.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Bloco de uma nota.
 * t = tipo: p,h1,h2,h3,bullet,num,check,quote,code,callout,...
 * Chaves JSON curtas: x,k,i,c,bg,u,rows,head
 */
@Serializable
data class Block(
    val id: String = newBlockId(),
    val t: String = "p",
    @SerialName("x") val text: String = "",
    val k: Boolean? = null,
    val i: Int? = null,
    @SerialName("c") val color: String? = null,
    val bg: String? = null,
    @SerialName("u") val url: String? = null,
    val rows: List<List<String>>? = null,
    @SerialName("head") val header: Boolean? = null,
) {
    /** Nível de indentação (i) ou 0. */
    val indent: Int get() = i ?: 0

    /**
     * True only for t values in TEXT_TYPES; any other or unknown t counts as non-text.
     */
    val isText: Boolean get() = t in TEXT_TYPES

    companion object {
        val TEXT_TYPES = setOf("p", "h1", "h2", "h3", "bullet", "num", "check", "quote", "code", "callout")
        /**
         * Every list type is also in TEXT_TYPES; of() fills k only for "check".
         */
        val LIST_TYPES = setOf("bullet", "num", "check")

        /** Fábrica de bloco novo; k só é preenchido para o tipo "check". */
        fun of(t: String, x: String = "", checked: Boolean? = null, indent: Int? = null) =
            Block(t = t, text = x, k = if (t == "check") (checked ?: false) else null, i = indent)
    }
}
