package br.com.zenteria.h6notas.ui

/** contentType do itemsIndexed: sempre nulo. */
class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read still throws for an out-of-range index.
        items[index]
        return null
    }
}
