package com.solravio.store.ui

import com.solravio.store.StoreViewModel

/**
 * Function object that dismisses the install-permission prompt through the view model.
 */
internal class StoreAppDismissInstallPermission(private val viewModel: StoreViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissInstallPermission()
}
