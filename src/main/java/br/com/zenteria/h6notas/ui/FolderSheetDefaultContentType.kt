package br.com.zenteria.h6notas.ui

object FolderSheetDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null gives every icon tile the same content type.
     */
    override fun invoke(it: Any?): Any? { return null }
}
