package br.com.zenteria.h6notas.ui

/** Maps an index of `items(list) { … }` to the `key` of the item at that index. */
class ItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
