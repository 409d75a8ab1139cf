/*
 * Turns JSON text from the catalog API into model objects. catalog reads the top-level channel and
 * the apps array, building each app's release through release. Keys read with get* are required
 * and throw JSONException when absent, while optional text goes through str. error never throws
 * and always yields an ApiError.
 */
package com.solravio.store

import org.json.JSONArray
import org.json.JSONObject

/** Lecture des réponses JSON de l'API catalogue. */
object Parsers {

    /**
     * Gives "" for a missing key or an explicit JSON null, where optString alone would return the
     * text "null".
     */
    private fun JSONObject.str(key: String): String =
        if (isNull(key)) "" else optString(key, "")

    /**
     * minSdk defaults to 1 when absent; both hashes pass through Core.normalizeHex, and a missing
     * signerSha256 reaches it as "".
     */
    fun release(o: JSONObject) = ReleaseInfo(
        versionCode = o.getLong("versionCode"),
        versionName = o.str("versionName"),
        channel = o.str("channel"),
        minSdk = o.optInt("minSdk", 1),
        size = o.getLong("size"),
        sha256 = Core.normalizeHex(o.getString("sha256")),
        signerSha256 = Core.normalizeHex(o.str("signerSha256")),
        changelog = o.str("changelog"),
        downloadPath = o.getString("downloadPath"),
    )

    fun catalog(text: String): Catalog {
        val o = JSONObject(text)
        // A missing apps array gives an empty catalog rather than an error.
        val arr = o.optJSONArray("apps") ?: JSONArray()
        val apps = (0 until arr.length()).map { i ->
            val a = arr.getJSONObject(i)
            val pkg = a.getString("package")
            CatalogApp(
                packageName = pkg,
                displayName = a.str("displayName").ifEmpty { pkg },
                description = a.str("description"),
                release = release(a.getJSONObject("release")),
            )
        }
        return Catalog(channel = o.str("channel"), apps = apps)
    }

    fun enroll(text: String): EnrollResult {
        val o = JSONObject(text)
        return EnrollResult(
            deviceId = o.getString("deviceId"),
            token = o.getString("token"),
            label = o.str("label"),
            channel = o.str("channel"),
        )
    }

    /**
     * Any failure, such as a non-JSON body or no error object, gives a generic error; status 502
     * yields code "http_502" and message "Erreur du serveur (502)".
     */
    fun error(status: Int, body: String): ApiError {
        return try {
            val e = JSONObject(body).getJSONObject("error")
            ApiError(status, e.optString("code", "error"), e.optString("message", "Erreur $status"))
        } catch (_: Exception) {
            ApiError(status, "http_$status", "Erreur du serveur ($status)")
        }
    }
}
