package br.com.zenteria.h6notas.ui

/** key do itemsIndexed: delega ao lambda do chamador usando a lista capturada. */
class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
