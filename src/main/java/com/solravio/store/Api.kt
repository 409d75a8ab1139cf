/*
 * Wraps the store's HTTP endpoints over HttpURLConnection: enrollment, catalog, trust-manifest and
 * self-update reads, inventory and event reports, and resumable file downloads. Every public
 * method builds its connection through open, checks for the exact status code it expects, and
 * disconnects in a finally block. Any other status goes through fail, which turns the error body
 * into an ApiError that is thrown. Request bodies are written with sendJson before the status code
 * is read, and success bodies are read with text. The only state is the base URL and the token, so
 * calls do not depend on each other's order.
 */
package com.solravio.store

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client HTTP de l'API du store. Les réponses JSON sont parsées par [Parsers].
 * Chaque requête ouvre et ferme sa propre connexion.
 */
class Api(baseUrl: String, private val token: String?) {

    private val base = baseUrl.trimEnd('/')

    private fun open(method: String, path: String): HttpURLConnection =
        (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            // Redirects are not followed, so a 3xx reply matches no expected code and ends up in
            // fail.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "JDStore-Android/0.1.0")
            // When token is null, requests go out with no Authorization header at all.
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }

    /** Erreur structurée construite depuis le corps d'erreur de la réponse (vide si illisible). */
    private fun fail(conn: HttpURLConnection): ApiError {
        // The error stream can be null or unreadable; both cases fall back to an empty string, so
        // Parsers.error always receives text.
        val raw = try {
            conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } catch (e: IOException) {
            ""
        }
        return Parsers.error(conn.responseCode, raw)
    }

    private fun HttpURLConnection.sendJson(json: String) {
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
    }

    private fun HttpURLConnection.text(): String =
        inputStream.bufferedReader().use { it.readText() }

    // --- Enrolement -----------------------------------------------------------

    fun enroll(code: String, name: String, model: String, sdk: Int): EnrollResult {
        val c = open("POST", "/api/v1/devices/enroll")
        try {
            c.sendJson(
                JSONObject()
                    .put("code", code).put("name", name)
                    .put("model", model).put("androidSdk", sdk).toString(),
            )
            // Only 201 counts as success here; even a 200 is reported as an ApiError.
            if (c.responseCode != HttpURLConnection.HTTP_CREATED) throw fail(c)
            return Parsers.enroll(c.text())
        } finally { c.disconnect() }
    }

    // --- Lecture (Bearer) -----------------------------------------------------

    /** Renvoie le catalogue brut (le parsing vit dans [Parsers]). */
    fun catalogText(): String {
        val c = open("GET", "/api/v1/catalog")
        try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) throw fail(c)
            return c.text()
        } finally { c.disconnect() }
    }

    fun trustText(): String? {
        val c = open("GET", "/api/v1/trust-manifest")
        try {
            // A 204 means the server has nothing to return, which callers receive as null instead
            // of an error.
            return when (c.responseCode) {
                HttpURLConnection.HTTP_OK -> c.text()
                HttpURLConnection.HTTP_NO_CONTENT -> null
                else -> throw fail(c)
            }
        } finally { c.disconnect() }
    }

    fun selfUpdate(): ReleaseInfo? {
        val c = open("GET", "/api/v1/store/self-update")
        try {
            return when (c.responseCode) {
                HttpURLConnection.HTTP_OK -> Parsers.release(JSONObject(c.text()))
                HttpURLConnection.HTTP_NO_CONTENT -> null
                else -> throw fail(c)
            }
        } finally { c.disconnect() }
    }

    // --- Écriture (Bearer, appareil enrôlé) -----------------------------------

    fun sendInventory(installed: List<Pair<String, Long>>) {
        val arr = JSONArray()
        // Each pair becomes an object of package name and version code, and the list order is kept
        // in the JSON array.
        installed.forEach { (pkg, vc) ->
            arr.put(JSONObject().put("package", pkg).put("versionCode", vc))
        }
        val c = open("POST", "/api/v1/devices/me/inventory")
        try {
            c.sendJson(JSONObject().put("installed", arr).toString())
            // This endpoint succeeds only with 204; no response body is read.
            if (c.responseCode != HttpURLConnection.HTTP_NO_CONTENT) throw fail(c)
        } finally { c.disconnect() }
    }

    /** Rapport d'installation ; le message est tronqué à 500 caractères. */
    fun sendEvent(pkg: String, versionCode: Long, outcome: String, statusCode: Int, message: String) {
        val c = open("POST", "/api/v1/devices/me/events")
        try {
            c.sendJson(
                JSONObject()
                    .put("package", pkg)
                    .put("versionCode", versionCode)
                    .put("outcome", outcome)
                    .put("statusCode", statusCode)
                    .put("message", message.take(500))
                    .toString(),
            )
            if (c.responseCode != HttpURLConnection.HTTP_CREATED) throw fail(c)
        } finally { c.disconnect() }
    }

    // --- Téléchargement (Range/reprise) ---------------------------------------

    @Suppress("LongParameterList", "TooGenericExceptionCaught")
    fun download(path: String, part: File, expectedSize: Long, onProgress: (Long) -> Unit, retryOn416: Boolean = true) {
        // An existing .part file sets the resume point: with 4,000 bytes already on disk and an
        // expected size of 10,000, the request asks for "bytes=4000-".
        var offset = if (part.exists()) part.length() else 0L
        // A partial file larger than the expected size cannot be resumed, so it is deleted and the
        // download restarts from zero.
        if (offset > expectedSize) { part.delete(); offset = 0L }
        // When the file is already complete, the full size is reported once and no request is
        // sent.
        if (offset == expectedSize) { onProgress(offset); return } // déjà complet
        val c = open("GET", path).apply {
            setRequestProperty("Accept", "application/vnd.android.package-archive, */*")
            if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
        }
        try {
            val code = c.responseCode
            when (code) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL -> {
                    val append = code == HttpURLConnection.HTTP_PARTIAL
                    // A 200 means the server ignored the Range header and is sending the whole
                    // file, so the file is opened without append, which truncates it, and progress
                    // restarts from zero.
                    if (!append) offset = 0L
                    c.inputStream.use { input ->
                        FileOutputStream(part, append).use { out ->
                            val buf = ByteArray(64 * 1024)
                            // Progress is cumulative, so on resume it starts at the existing
                            // offset: 4,000 plus each chunk, up to 10,000.
                            var total = offset
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                total += n
                                onProgress(total)
                            }
                        }
                    }
                    // The size check uses the file on disk, not the byte counter, so a stream that
                    // ended early leaves the partial file in place for the next attempt.
                    val got = part.length()
                    if (got != expectedSize) {
                        // ne supprime PAS le .part : la reprise s'appuie dessus au retry
                        throw IOException("Téléchargement incomplet ($got / $expectedSize octets)")
                    }
                }
                416 -> { // Range Not Satisfiable
                    // Range invalide : un seul retry depuis zéro.
                    part.delete()
                    // The single retry runs with retryOn416 false, so a second 416 throws instead
                    // of recursing again.
                    if (retryOn416) download(path, part, expectedSize, onProgress, retryOn416 = false)
                    else throw fail(c)
                }
                else -> throw fail(c)
            }
        } finally { c.disconnect() }
    }
}
