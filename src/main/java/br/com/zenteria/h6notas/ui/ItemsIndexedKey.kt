package br.com.zenteria.h6notas.ui

/** key do itemsIndexed: delega ao lambda do chamador usando a lista capturada. */
class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
