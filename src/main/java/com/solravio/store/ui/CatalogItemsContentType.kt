/*
 * Maps a list index to that item's content type, which may be null.
 */
package com.solravio.store.ui

class CatalogItemsContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val data: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(data[index])
}
