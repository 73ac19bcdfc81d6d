/*
 * Turns an item-based content-type function into an index-based one by looking up items[i].
 */
package br.com.zenteria.h6notas.ui

class FolderSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? { return contentType(items[i]) }
}
