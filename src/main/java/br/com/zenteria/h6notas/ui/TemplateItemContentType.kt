/*
 * Maps a list position to the content type of that template item.
 */
package br.com.zenteria.h6notas.ui

class TemplateItemContentType(
    private val contentType: (Template) -> Any?,
    private val items: List<Template>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
