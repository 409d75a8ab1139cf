/*
 * What the server returns for an accepted enrollment code.
 */
package com.solravio.store

data class EnrollResult(val deviceId: String, val token: String, val label: String, val channel: String)
