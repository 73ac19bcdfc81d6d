package br.com.zenteria.h6notas.ui

/** Maps an index of `items(list) { … }` to the `contentType` of the item at that index. */
class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null result is allowed. The index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
