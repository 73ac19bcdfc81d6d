/*
 * Maps a grid index to the key of items[i] using the item-based key function.
 */
package br.com.zenteria.h6notas.ui

class FolderSheetItemKey(
    private val key: (Any?) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(i: Int): Any { return key(items[i]) }
}
