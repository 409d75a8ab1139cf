package com.solravio.store.ui

import com.solravio.store.ReleaseInfo
import com.solravio.store.StoreViewModel

/**
 * Function object that forwards a package name and its release to the view model's install.
 */
internal class StoreAppInstall(private val viewModel: StoreViewModel) : (String, ReleaseInfo) -> Unit {
    override fun invoke(packageName: String, release: ReleaseInfo) = viewModel.install(packageName, release)
}
