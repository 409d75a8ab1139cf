/*
 * Carries the package name of each finished install from the status receiver to the view model.
 */
package com.solravio.store

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object InstallBus {
    private val flow = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val events: SharedFlow<String> = flow.asSharedFlow()

    fun post(pkg: String) {
        flow.tryEmit(pkg)
    }
}
