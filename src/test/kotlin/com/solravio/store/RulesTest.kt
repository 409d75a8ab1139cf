/*
 * Checks the rules the store's jobs rely on, using trust lists built and signed here with a fresh
 * Ed25519 key pair. Trust.open verifies a signed payload, and Trust.filter keeps only the listed
 * catalog apps. TrustGate loads lists through a supplied fetch, keeps the newest and records its
 * seq in a TrustSeqStore. Parsers.error and Core are checked as plain functions.
 */
package com.solravio.store

import java.io.IOException
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: the trust list and its gate, error bodies and Core. */
class RulesTest {
    /**
     * Random for each test instance, so publicKey matches only the lists that sign() signs here.
     */
    private val secret = ByteArray(Ed25519.SECRET_KEY_SIZE).also { Ed25519.generatePrivateKey(SecureRandom(), it) }
    private val publicKey = Base64.getEncoder().encodeToString(
        ByteArray(Ed25519.PUBLIC_KEY_SIZE).also { Ed25519.generatePublicKey(secret, 0, it, 0) },
    )
    private val signer = "ab".repeat(32)

    /**
     * Signs the exact UTF-8 bytes of the payload text, so any change to that text, even to one
     * field, breaks the signature.
     */
    private fun sign(payload: String): String {
        val message = payload.toByteArray(Charsets.UTF_8)
        return Base64.getEncoder().encodeToString(
            ByteArray(Ed25519.SIGNATURE_SIZE).also { Ed25519.sign(secret, 0, message, 0, message.size, it, 0) },
        )
    }

    private fun payload(seq: Long, vararg apps: Pair<String, String>) = JSONObject().put("v", 1).put("seq", seq)
        .put("issuedAt", "2026-12-01T09:00:00Z")
        .put("apps", JSONArray(apps.map { JSONObject().put("package", it.first).put("signer", it.second) })).toString()

    private fun signedList(seq: Long) = payload(seq, "com.acme.notes" to signer).let {
        JSONObject().put("payload", it).put("signature", sign(it)).toString()
    }

    private fun app(pkg: String) = CatalogApp(pkg, pkg, "", ReleaseInfo(1, "1", "", 1, 1, "", signer, "", "/d"))

    @Test
    fun trustOpensOnlyValidSignedListsAndFiltersByThem() {
        val good = payload(4, "com.acme.notes" to signer)
        val manifest = Trust.open(publicKey, good, sign(good))
        assertEquals(4L, manifest.seq)
        assertEquals(listOf(app("com.acme.notes")) to 1, Trust.filter(listOf(app("com.acme.notes"), app("com.acme.other")), manifest))

        val refused = { text: String, signature: String ->
            assertThrows(TrustError::class.java) { Trust.open(publicKey, text, signature) }.message
        }
        // The payload is changed after signing: seq 4 becomes 5, but the signature still covers
        // the text with 4.
        assertEquals("Signature de la liste de confiance invalide.", refused(good.replace("\"seq\":4", "\"seq\":5"), sign(good)))
        val twice = payload(4, "com.acme.notes" to signer, "com.acme.notes" to signer)
        // The list is correctly signed but names the same package twice, and it is still refused
        // as invalid.
        assertEquals("Liste de confiance invalide.", refused(twice, sign(twice)))
        val upper = payload(4, "com.acme.notes" to signer.uppercase())
        // Signed but with the signer in uppercase hex, the list is refused, so signers must be
        // lowercase.
        assertEquals("Liste de confiance invalide.", refused(upper, sign(upper)))
    }

    @Test
    fun trustGateRefusesRollbackFallsBackToTheCacheAndPassesA401On() {
        var stored = 0L
        val seqs = object : TrustSeqStore {
            override fun trustSeq() = stored
            override fun setTrustSeq(seq: Long) { stored = seq }
        }
        val gate = TrustGate(Files.createTempDirectory("trust").toFile(), seqs, publicKey)
        // With no cached list, a failed fetch has nothing to fall back on and throws TrustError
        // instead of returning null.
        assertThrows(TrustError::class.java) { gate.load { throw IOException("offline") } } // nothing cached yet
        assertThrows(TrustError::class.java) { gate.require("com.acme.notes", signer) }

        assertEquals(3L, gate.load { signedList(3) }?.seq)
        assertEquals(3L, stored)
        // seq 2 is below the stored 3, so the list already held is kept and returned.
        assertEquals(3L, gate.load { signedList(2) }?.seq) // an older list does not replace it
        assertEquals(3L, gate.load { throw IOException("offline") }?.seq)
        assertEquals(3L, gate.load { throw ApiError(503, "down", "Indisponible") }?.seq)
        // A 401 does not fall back to the cache; it reaches the caller as the ApiError itself.
        assertEquals(401, assertThrows(ApiError::class.java) { gate.load { throw ApiError(401, "unauthorized", "Non") } }.status)

        gate.require("com.acme.notes", signer)
        assertThrows(TrustError::class.java) { gate.require("com.acme.notes", "cd".repeat(32)) }
        // Raising the stored seq above the cached list's 3 makes cached() treat that list as
        // stale.
        stored = 4L // a cached list below the stored seq no longer counts
        assertNull(gate.cached())
    }

    @Test
    fun errorBodiesBecomeApiErrors() {
        val refused = Parsers.error(401, """{"error":{"code":"invalid_code","message":"Code refusé."}}""")
        assertEquals(listOf<Any?>(401, "invalid_code", "Code refusé."), listOf(refused.status, refused.code, refused.message))
        // A body that is not in the JSON error form still gives an ApiError, with a code and
        // message built from the status.
        val broken = Parsers.error(502, "<html>Bad gateway</html>")
        assertEquals(listOf<Any?>(502, "http_502", "Erreur du serveur (502)"), listOf(broken.status, broken.code, broken.message))
    }

    @Test
    fun coreRules() {
        assertTrue(Core.isUpdateAvailable(3, 4))
        assertFalse(Core.isUpdateAvailable(4, 4))
        assertEquals("abcd01", Core.normalizeHex("AB:cd 01"))
        // A zero total gives -1 instead of dividing, and 300 of 200 is capped at 100.
        assertEquals(-1, Core.percent(5, 0))
        assertEquals(25, Core.percent(50, 200))
        assertEquals(100, Core.percent(300, 200))
    }
}
