/*
 * Pairs a catalog app with its installed version code and recomputes its display state on every
 * read of state, without caching it.
 */
package com.solravio.store

/** Une ligne de la liste : application + état calculé par [Core.isUpdateAvailable]. */
data class AppRow(
    val app: CatalogApp,
    val installedVersion: Long?,
) {
    val state: AppState
        get() = when {
            installedVersion == null -> AppState.NOT_INSTALLED
            Core.isUpdateAvailable(installedVersion, app.release.versionCode) -> AppState.UPDATE_AVAILABLE
            else -> AppState.UP_TO_DATE
        }
}
