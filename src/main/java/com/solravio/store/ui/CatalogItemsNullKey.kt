/*
 * Function object that ignores its argument and always returns null.
 */
package com.solravio.store.ui

object CatalogItemsNullKey : (Any?) -> Void? { override fun invoke(item: Any?): Nothing? = null }
