/*
 * Checks an Ed25519 signature over a trust list, then parses the list into a TrustManifest and
 * filters catalog apps against it. open runs verify on the payload's UTF-8 bytes before parse, so
 * nothing is parsed unless the signature matches. verify reports failure as false. Version,
 * format, duplicate and JSON errors in parse all surface as TrustError.
 */
package com.solravio.store

import java.util.Base64

import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Verification Ed25519 (BouncyCastle) d'une liste de confiance signée (manifeste v1). Pure. */
object Trust {
    /**
     * Exactly 64 lowercase hex characters, the length of a hex SHA-256 digest; uppercase hex is
     * rejected.
     */
    private val SIGNER_RE = Regex("^[0-9a-f]{64}$")
    /**
     * Requires at least two dot-separated segments, each starting with a letter: "a.b" passes,
     * while "app", "a..b" and "1a.b" fail.
     */
    private val PACKAGE_RE = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")

    /**
     * Bad Base64 makes the decoder throw IllegalArgumentException, caught as false, and wrong key
     * or signature lengths also give false, so callers only test the result.
     */
    fun verify(publicKeyBase64: String, message: ByteArray, signatureBase64: String): Boolean = try {
        val pub = Base64.getDecoder().decode(publicKeyBase64.trim())
        val sig = Base64.getDecoder().decode(signatureBase64.trim())
        pub.size == Ed25519.PUBLIC_KEY_SIZE && sig.size == Ed25519.SIGNATURE_SIZE &&
            Ed25519.verify(sig, 0, pub, 0, message, 0, message.size)
    } catch (e: IllegalArgumentException) {
        false
    }

    /**
     * A package listed twice fails because put returns the earlier signer, which is non-null. A
     * missing or mistyped key raises JSONException, rethrown as TrustError. LinkedHashMap keeps
     * list order.
     */
    fun parse(payload: String): TrustManifest = try {
        val o = JSONObject(payload)
        if (o.getInt("v") != 1) throw TrustError("Version de la liste de confiance non prise en charge.")
        val arr: JSONArray = o.getJSONArray("apps")
        val apps = LinkedHashMap<String, String>()
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            val pkg = a.getString("package")
            val signer = a.getString("signer")
            if (!PACKAGE_RE.matches(pkg) || !SIGNER_RE.matches(signer) ||
                apps.put(pkg, signer) != null
            ) throw TrustError("Liste de confiance invalide.")
        }
        TrustManifest(o.getLong("seq"), o.getString("issuedAt"), apps)
    } catch (e: JSONException) {
        throw TrustError("Liste de confiance illisible.")
    }

    fun open(publicKeyBase64: String, payload: String, signatureBase64: String): TrustManifest {
        // The signature must cover these exact UTF-8 bytes, so the signer has to sign byte for
        // byte the same text that parse reads next.
        if (!verify(publicKeyBase64, payload.toByteArray(Charsets.UTF_8), signatureBase64)) {
            throw TrustError("Signature de la liste de confiance invalide.")
        }
        return parse(payload)
    }

    /**
     * Returns the kept apps and how many were dropped, e.g. 5 apps with 2 not allowed gives 3 kept
     * and 2.
     */
    fun filter(apps: List<CatalogApp>, manifest: TrustManifest): Pair<List<CatalogApp>, Int> {
        val kept = apps.filter { manifest.allows(it.packageName, it.release.signerSha256) }
        return kept to apps.size - kept.size
    }
}
