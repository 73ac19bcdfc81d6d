package br.com.zenteria.h6notas.ui

object FolderSheetDefaultKey : (Any?) -> Any? {
    /**
     * Returning null lets the grid fall back to its position-based key.
     */
    override fun invoke(it: Any?): Any? { return null }
}
