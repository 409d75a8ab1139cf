/*
 * Stand-in for the store's server, for this machine only: a JDK HttpServer on the loopback address
 * that serves every endpoint Api calls from the data folder (stubs/server/data). At start it builds
 * and signs the test APKs the data names (aapt, keytool, jarsigner), computes their size, SHA-256
 * and signer SHA-256, and signs the trust list with its own Ed25519 key (data/signing-key.b64).
 * Enrollment codes are one-time per run; inventory and install events are appended to
 * records.log in the work folder.
 */
package storeserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.json.JSONArray
import org.json.JSONObject

class StoreServer private constructor(private val data: JSONObject, private val work: File, seed: ByteArray) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val codes = ConcurrentHashMap.newKeySet<String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val apks = HashMap<String, File>()
    private val releases = HashMap<String, JSONObject>()
    private val trustList: String

    val url: String get() = "http://${http.address.address.hostAddress}:${http.address.port}"
    val records = File(work, "records.log").apply { delete() }

    init {
        val list = data.getJSONArray("codes")
        for (i in 0 until list.length()) codes += list.getString(i)
        val trusted = JSONArray()
        for (app in apps() + data.getJSONObject("store")) {
            val pkg = app.getString("package")
            val apk = buildApk(app)
            val signer = signerSha256(app.getString("signer"))
            apks[apk.name] = apk
            releases[pkg] = JSONObject()
                .put("versionCode", app.getLong("versionCode"))
                .put("versionName", app.getString("versionName"))
                .put("channel", data.getString("channel"))
                .put("minSdk", 26)
                .put("size", apk.length())
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk.readBytes())))
                .put("signerSha256", signer)
                .put("changelog", app.optString("changelog"))
                .put("downloadPath", "/downloads/${apk.name}")
            if (app.getBoolean("trusted")) trusted.put(JSONObject().put("package", pkg).put("signer", signer))
        }
        val payload = JSONObject().put("v", 1).put("seq", data.getLong("trustSeq"))
            .put("issuedAt", data.getString("issuedAt")).put("apps", trusted).toString()
        val message = payload.toByteArray(Charsets.UTF_8)
        val signature = ByteArray(Ed25519.SIGNATURE_SIZE)
        Ed25519.sign(seed, 0, message, 0, message.size, signature, 0)
        trustList = JSONObject().put("payload", payload).put("signature", Base64.getEncoder().encodeToString(signature)).toString()

        http.createContext("/api/v1/devices/enroll") { ex -> handle(ex) { enroll(ex) } }
        http.createContext("/api/v1/catalog") { ex -> handle(ex) { authorized(ex) { json(ex, 200, catalog()) } } }
        http.createContext("/api/v1/trust-manifest") { ex -> handle(ex) { authorized(ex) { json(ex, 200, trustList) } } }
        http.createContext("/api/v1/store/self-update") { ex ->
            handle(ex) { authorized(ex) { json(ex, 200, releases.getValue(data.getJSONObject("store").getString("package")).toString()) } }
        }
        http.createContext("/api/v1/devices/me/inventory") { ex -> handle(ex) { authorized(ex) { record(ex, "inventory", 204) } } }
        http.createContext("/api/v1/devices/me/events") { ex -> handle(ex) { authorized(ex) { record(ex, "event", 201) } } }
        http.createContext("/downloads/") { ex -> handle(ex) { download(ex) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun apps() = data.getJSONArray("apps").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun catalog(): String {
        val list = JSONArray()
        for (app in apps()) {
            list.put(
                JSONObject().put("package", app.getString("package")).put("displayName", app.getString("displayName"))
                    .put("description", app.getString("description")).put("release", releases[app.getString("package")]),
            )
        }
        return JSONObject().put("channel", data.getString("channel")).put("apps", list).toString()
    }

    private fun enroll(ex: HttpExchange) {
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        if (!codes.remove(body.optString("code"))) {
            return error(ex, 401, "invalid_code", "Code d'enrôlement inconnu, expiré ou déjà utilisé.")
        }
        val deviceId = "dev-" + (tokens.size + 1)
        val token = hex(ByteArray(24).also { SecureRandom().nextBytes(it) })
        tokens[token] = deviceId
        json(ex, 201, JSONObject().put("deviceId", deviceId).put("token", token)
            .put("label", body.optString("name")).put("channel", data.getString("channel")).toString())
    }

    private fun authorized(ex: HttpExchange, then: (String) -> Unit) {
        val device = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        if (device == null) error(ex, 401, "unauthorized", "Jeton absent ou révoqué.") else then(device)
    }

    private fun record(ex: HttpExchange, kind: String, status: Int) {
        val device = tokens[ex.requestHeaders.getFirst("Authorization").removePrefix("Bearer ")]
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        synchronized(records) { records.appendText("${Instant.now()} $kind device=$device $body\n") }
        ex.sendResponseHeaders(status, -1)
    }

    /** Whole file (200), "bytes=N-" (206) or 416 for a start past the end. */
    private fun download(ex: HttpExchange) {
        val apk = apks[ex.requestURI.path.removePrefix("/downloads/")] ?: return error(ex, 404, "not_found", "Fichier introuvable.")
        val bytes = apk.readBytes()
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").find(it) }
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        if (start >= bytes.size && range != null) {
            ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return error(ex, 416, "range_not_satisfiable", "Plage invalide.")
        }
        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
        ex.sendResponseHeaders(if (range != null) 206 else 200, bytes.size - start)
        ex.responseBody.use { it.write(bytes, start.toInt(), bytes.size - start.toInt()) }
    }

    private fun handle(ex: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            error(ex, 400, "bad_request", e.toString())
        } finally {
            ex.close()
        }
    }

    private fun json(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(ex: HttpExchange, status: Int, code: String, message: String) =
        json(ex, status, JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString())

    /** Builds and signs the app's test APK once; later runs reuse it. */
    private fun buildApk(app: JSONObject): File {
        val pkg = app.getString("package")
        val apk = File(work, "apks/$pkg-${app.getLong("versionCode")}.apk")
        if (apk.exists()) return apk
        val dir = File(work, "src/$pkg").apply { mkdirs() }
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
              |    android:versionCode="${app.getLong("versionCode")}" android:versionName="${app.getString("versionName")}">
              |    <application android:label="${app.getString("displayName")}" />
              |</manifest>
              |""".trimMargin(),
        )
        val unsigned = File(dir, "unsigned.apk")
        run("aapt", "package", "-f", "-M", File(dir, "AndroidManifest.xml").path, "-I", FRAMEWORK_RES, "-F", unsigned.path)
        val signer = app.getString("signer")
        apk.parentFile.mkdirs()
        run(tool("jarsigner"), "-keystore", keystore(signer).path, "-storepass", PASS, "-signedjar", apk.path, unsigned.path, signer)
        return apk
    }

    private fun keystore(alias: String): File {
        val file = File(work, "keys/$alias.p12")
        if (!file.exists()) {
            file.parentFile.mkdirs()
            run(tool("keytool"), "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASS,
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000", "-dname", "CN=$alias, O=JDStore stand-in")
        }
        return file
    }

    private fun signerSha256(alias: String): String {
        val store = KeyStore.getInstance("PKCS12")
        keystore(alias).inputStream().use { store.load(it, PASS.toCharArray()) }
        return hex(MessageDigest.getInstance("SHA-256").digest(store.getCertificate(alias).encoded))
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "${command.first()} failed: $output" }
    }

    private fun tool(name: String) = File(System.getProperty("java.home"), "bin/$name").path

    companion object {
        private const val PASS = "stand-in"
        private val FRAMEWORK_RES = System.getProperty("framework.res", "/usr/share/android-framework-res/framework-res.apk")

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        /** Starts the stand-in on a free loopback port, from [dataDir], building into [workDir]. */
        fun start(dataDir: File, workDir: File): StoreServer {
            workDir.mkdirs()
            val seed = Base64.getDecoder().decode(File(dataDir, "signing-key.b64").readText().trim())
            return StoreServer(JSONObject(File(dataDir, "store.json").readText()), workDir, seed)
        }
    }
}
