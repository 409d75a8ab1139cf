/*
 * Describes one catalog entry: package identity, display texts, current release.
 */
package com.solravio.store

data class CatalogApp(
    val packageName: String,
    val displayName: String,
    val description: String,
    val release: ReleaseInfo,
)
