package com.solravio.store.ui

import com.solravio.store.StoreViewModel

/**
 * Function object that signs out through the given view model.
 */
internal class StoreAppSignOut(private val viewModel: StoreViewModel) : () -> Unit {
    override fun invoke() = viewModel.signOut()
}
