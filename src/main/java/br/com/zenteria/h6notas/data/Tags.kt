package br.com.zenteria.h6notas.data

object Tags {
    /**
     * A # counts only at the start or after whitespace, so x#tag is skipped.
     */
    private val re = Regex("(?:^|\\s)#([\\p{L}\\p{N}_-]{2,40})")
    /**
     * "#Foo #foo" gives [foo].
     */
    fun extract(plain: String): List<String> =
        re.findAll(plain).map { it.groupValues[1].lowercase() }.distinct().toList()
}
