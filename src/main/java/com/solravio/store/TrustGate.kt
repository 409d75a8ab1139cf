/*
 * Chooses the signed trust list in force: a freshly fetched list first, then the copy saved on
 * disk, otherwise a refusal. Both paths go through Trust.open and reject a list whose seq is below
 * the stored sequence, so an older signed list cannot replace a newer one. An accepted fetch is
 * written to the cache file before the stored seq is raised. require checks one package against
 * the cached list only. With a blank public key, load and require return at once.
 */
package com.solravio.store

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection

import org.json.JSONException
import org.json.JSONObject

/**
 * Porte de confiance du magasin. Inerte tant qu'aucune publicKey n'est définie.
 * Liste signée : serveur signé > cache signé validé (signature ET seq) > refus (TrustError).
 */
class TrustGate(
    private val dir: File,
    private val seqs: TrustSeqStore,
    private val publicKey: String,
) {
    /**
     * A blank public key turns the gate off.
     */
    val enabled: Boolean get() = publicKey.isNotBlank()
    private val file get() = File(dir, "trust-manifest.json")

    /**
     * Any failure yields null: a missing file, bad JSON, a bad signature, or a seq below the
     * stored one (stored 7, cached 6 gives null).
     */
    fun cached(): TrustManifest? = try {
        val o = JSONObject(file.readText())
        Trust.open(publicKey, o.getString("payload"), o.getString("signature")).takeIf {
            it.seq >= seqs.trustSeq()
        }
    } catch (e: Exception) {
        null
    }

    /**
     * A null fetch skips the network, and a fetch returning null also falls back to the cache.
     */
    fun load(fetch: (() -> String?)?): TrustManifest? {
        if (!enabled) return null
        fetch?.let {
            try {
                val body = it()
                if (body != null) {
                    val o = JSONObject(body)
                    val m = Trust.open(publicKey, o.getString("payload"), o.getString("signature"))
                    // An equal seq is accepted, so refetching the same list works, while a lower
                    // seq falls through to the cache.
                    if (m.seq >= seqs.trustSeq()) {
                        // Writing the file before raising the stored seq means a failure between
                        // the two steps still leaves a cache that passes the seq check.
                        file.writeText(body)
                        seqs.setTrustSeq(m.seq)
                        return m
                    }
                }
            } catch (e: ApiError) {
                // Only a 401 reaches the caller; other server statuses fall back to the cache.
                if (e.status == HttpURLConnection.HTTP_UNAUTHORIZED) throw e
                // autre erreur serveur → repli cache.
            } catch (e: IOException) {
                // erreur d'E/S → repli cache.
            } catch (e: JSONException) {
                // liste illisible → repli cache.
            }
        }
        return cached() ?: throw TrustError(
            "La liste de confiance signée du magasin est introuvable ou invalide : aucune application n'est proposée par sécurité.",
        )
    }

    /** Si la porte est active, refuse une application absente de la liste cachée ou d'un autre signataire. */
    fun require(pkg: String, signerSha256: String) {
        if (!enabled) return
        // Reads the cached list only and never fetches.
        val m = cached() ?: throw TrustError("Liste de confiance du magasin introuvable : installation refusée.")
        if (!m.allows(pkg, signerSha256)) {
            throw TrustError("Cette application n'est pas (ou plus) dans la liste de confiance signée du magasin : installation refusée.")
        }
    }
}
