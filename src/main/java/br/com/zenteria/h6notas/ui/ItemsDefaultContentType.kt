package br.com.zenteria.h6notas.ui

/** Default `contentType` of `items(list) { … }`: every item gets a null content type. */
object ItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Ignoring the item means all items share one content type, so their compositions can be
     * reused for one another.
     */
    override fun invoke(item: Any?): Any? = null
}
