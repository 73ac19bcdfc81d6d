package br.com.zenteria.h6notas.ui

/**
 * Returns null for every item, so all items share one content type.
 */
object HomeScreenNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
