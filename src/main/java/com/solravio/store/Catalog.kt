/*
 * Holds a catalog's channel name and the apps it offers.
 */
package com.solravio.store

data class Catalog(val channel: String, val apps: List<CatalogApp>)
