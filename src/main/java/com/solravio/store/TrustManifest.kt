/*
 * Holds a parsed trust list: its sequence number, issue time text, and package-to-signer map.
 */
package com.solravio.store

/** Liste de confiance signée servie par le backend (manifeste v1). */
data class TrustManifest(val seq: Long, val issuedAt: String, val apps: Map<String, String>) {
    /**
     * An unknown package gives null, which never equals a signer.
     */
    fun allows(pkg: String, signerSha256: String) = apps[pkg] == signerSha256 && signerSha256.isNotEmpty()
}
