/*
 * One view of the catalog as StoreEngine built it: channel, rows, the store's own update and how
 * many apps the trust list hid.
 */
package com.solravio.store

data class StoreSnapshot(
    val channel: String,
    val rows: List<AppRow>,
    val storeUpdate: ReleaseInfo?,
    val hidden: Int,
)
