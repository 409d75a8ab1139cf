/*
 * Maps a list index to the key of that item; out-of-range indexes throw.
 */
package com.solravio.store.ui

class CatalogItemsKey<T : Any>(
    private val key: (T) -> Any,
    private val data: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(data[index])
}
