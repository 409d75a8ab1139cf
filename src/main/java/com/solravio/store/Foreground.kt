/*
 * Whether the store's activity is visible, kept by MainActivity between onStart and onStop.
 */
package com.solravio.store

object Foreground {
    @Volatile
    var visible: Boolean = false
}
