/*
 * Holds one catalog release as built by Parsers.release, with both hashes already normalized.
 */
package com.solravio.store

data class ReleaseInfo(
    val versionCode: Long,
    val versionName: String,
    val channel: String,
    val minSdk: Int,
    val size: Long,
    val sha256: String,
    val signerSha256: String,
    val changelog: String,
    val downloadPath: String,
)
