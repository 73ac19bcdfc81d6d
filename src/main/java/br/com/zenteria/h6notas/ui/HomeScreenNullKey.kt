package br.com.zenteria.h6notas.ui

/**
 * Returns null for every item, so Compose falls back to position-based keys.
 */
object HomeScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
