/*
 * Holds one snapshot of the store screen: enrollment, server, progress flags, app rows, update
 * info, messages, and the count of apps hidden by the trust list.
 */
package com.solravio.store

/**
 * Only enrolled and serverUrl must be given; every other field defaults to empty, false, zero or
 * null.
 */
data class UiState(
    val enrolled: Boolean,
    val serverUrl: String,
    val loading: Boolean = false,
    val enrolling: Boolean = false,
    val label: String = "",
    val channel: String = "",
    val rows: List<AppRow> = emptyList(),
    val storeUpdate: ReleaseInfo? = null,
    val busy: Map<String, Int> = emptyMap(),
    val message: String? = null,
    val needsInstallPermission: Boolean = false,
    val offline: Boolean = false,
    // Applications écartées par la liste de confiance signée du magasin.
    val hidden: Int = 0,
)
