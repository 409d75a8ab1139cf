/*
 * Stores the highest accepted trust-list seq that TrustGate compares against.
 */
package com.solravio.store

/** Persistance du seq de liste de confiance (anti-rollback). */
interface TrustSeqStore {
    fun trustSeq(): Long
    fun setTrustSeq(seq: Long)
}
