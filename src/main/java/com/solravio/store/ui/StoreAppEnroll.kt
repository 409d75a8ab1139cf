package com.solravio.store.ui

import com.solravio.store.StoreViewModel

/**
 * Function object that forwards base URL, serial and PIN to the view model's enroll.
 */
internal class StoreAppEnroll(private val viewModel: StoreViewModel) : (String, String, String) -> Unit {
    override fun invoke(baseUrl: String, serial: String, pin: String) = viewModel.enroll(baseUrl, serial, pin)
}
