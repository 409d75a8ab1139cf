/*
 * Renders the catalog row at a list index as an AppCard. It passes the busy value found under the
 * row's package name, or null when there is none, and hands over both callbacks unchanged.
 */
package com.solravio.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solravio.store.AppRow
import com.solravio.store.ReleaseInfo

class CatalogItemsContent(
    private val items: List<AppRow>,
    private val busy: Map<String, Int>,
    private val onInstall: (String, ReleaseInfo) -> Unit,
    private val onLaunch: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        AppCard(row, busy[row.app.packageName], onInstall, onLaunch)
    }
}
