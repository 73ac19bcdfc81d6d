package br.com.zenteria.h6notas.ui

/** contentType do itemsIndexed: sempre nulo. */
class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // The read still throws for an out-of-range index.
        items[p1]
        return null
    }
}
