package br.com.zenteria.h6notas.ui

/**
 * Returns null for every item, so all templates share one content type.
 */
class TemplateItemContentTypeNone : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
