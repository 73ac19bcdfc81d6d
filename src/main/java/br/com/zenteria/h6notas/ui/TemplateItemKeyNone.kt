package br.com.zenteria.h6notas.ui

/**
 * Returns null for every item, so the grid falls back to position-based keys.
 */
class TemplateItemKeyNone : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
