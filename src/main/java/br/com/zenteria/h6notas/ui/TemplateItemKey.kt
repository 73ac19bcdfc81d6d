package br.com.zenteria.h6notas.ui

/** Key of the template item at a given position, computed by [key]. */
class TemplateItemKey(
    private val key: (Template) -> Any,
    private val items: List<Template>,
) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
