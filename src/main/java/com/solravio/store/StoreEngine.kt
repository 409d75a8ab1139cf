/*
 * The store's work outside the UI, shared by StoreViewModel and UpdateWorker: enrollment, the
 * catalog filtered by the signed trust list, the store's self-update, the inventory report, and
 * installs (download with resume, size, SHA-256 and signer checks, TrustGate.require, then a
 * committed PackageInstaller session whose status goes to InstallResultReceiver). Every call is
 * blocking and belongs on a background thread.
 */
package com.solravio.store

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.jar.JarFile
import org.json.JSONException

class StoreEngine(context: Context) {
    private val context = context.applicationContext ?: context
    val store = StoreSettings(this.context)
    private val trust = TrustGate(this.context.filesDir, store, BuildConfig.TRUST_PUBLIC_KEY)
    private val catalogCache get() = File(context.filesDir, "catalog.json")
    private val downloads get() = File(context.cacheDir, "downloads")

    val isEnrolled: Boolean get() = store.token() != null && store.serverUrl() != null

    private fun api() = Api(store.serverUrl() ?: throw IllegalStateException("Appareil non enrôlé."), store.token())

    /** Pairs this device; bad input gives an IllegalArgumentException with a French message. */
    fun enroll(serverUrl: String, code: String, deviceName: String) {
        val url = serverUrl.trim().trimEnd('/')
        require(url.startsWith("https://") || url.startsWith("http://")) { "Adresse du serveur invalide." }
        require(code.isNotBlank() && deviceName.isNotBlank()) { "Saisissez le code et le nom de l'appareil." }
        val result = Api(url, null).enroll(code.trim(), deviceName.trim(), Build.MODEL.orEmpty(), Build.VERSION.SDK_INT)
        store.saveEnrollment(url, result)
    }

    /** Catalog from the server, filtered by the signed list; the text is kept for [cachedSnapshot]. */
    fun refresh(): StoreSnapshot {
        val api = api()
        val text = api.catalogText()
        val manifest = trust.load { api.trustText() }
        val self = installedVersion(context.packageName) ?: 0L
        val storeUpdate = api.selfUpdate()?.takeIf { Core.isUpdateAvailable(self, it.versionCode) }
        val snapshot = snapshot(Parsers.catalog(text), manifest, storeUpdate)
        catalogCache.writeText(text)
        return snapshot
    }

    /** The last catalog fetched, filtered by the cached trust list; null when there is none. */
    fun cachedSnapshot(): StoreSnapshot? = try {
        if (!catalogCache.exists()) null
        else snapshot(Parsers.catalog(catalogCache.readText()), trust.load(null), null)
    } catch (e: IOException) {
        null
    } catch (e: JSONException) {
        null
    }

    private fun snapshot(catalog: Catalog, manifest: TrustManifest?, storeUpdate: ReleaseInfo?): StoreSnapshot {
        val (apps, hidden) = if (manifest != null) Trust.filter(catalog.apps, manifest) else catalog.apps to 0
        return StoreSnapshot(catalog.channel, apps.map { AppRow(it, installedVersion(it.packageName)) }, storeUpdate, hidden)
    }

    /** Reports the catalog apps that are installed, with their version codes. */
    fun syncInventory(snapshot: StoreSnapshot) {
        api().sendInventory(snapshot.rows.mapNotNull { row -> row.installedVersion?.let { row.app.packageName to it } })
    }

    /** Removes verified APKs already handed to the installer; partial downloads stay for resuming. */
    fun cleanDownloads() {
        downloads.listFiles()?.filter { it.name.endsWith(".apk") }?.forEach { it.delete() }
    }

    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun installRelease(pkg: String, release: ReleaseInfo, onProgress: (Long, Long) -> Unit) {
        if (!canInstall()) throw InstallPermissionMissing()
        downloads.mkdirs()
        val part = File(downloads, "$pkg-${release.versionCode}.part")
        api().download(release.downloadPath, part, release.size, { onProgress(it, release.size) })
        if (part.length() != release.size) throw VerificationError("Taille du fichier inattendue : installation refusée.")
        if (sha256(part) != release.sha256) {
            part.delete()
            throw VerificationError("Empreinte SHA-256 incorrecte : installation refusée.")
        }
        val signer = signerSha256(part)
        if (signer != release.signerSha256) {
            part.delete()
            throw VerificationError("Signataire inattendu : installation refusée.")
        }
        trust.require(pkg, signer)
        val apk = File(downloads, "$pkg-${release.versionCode}.apk")
        if (!part.renameTo(apk)) throw IOException("Fichier téléchargé inaccessible.")
        commit(pkg, release.versionCode, apk)
    }

    private fun commit(pkg: String, versionCode: Long, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(pkg)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) } }
            val status = Intent(context, InstallResultReceiver::class.java)
                .putExtra(InstallResultReceiver.EXTRA_PACKAGE, pkg)
                .putExtra(InstallResultReceiver.EXTRA_VERSION, versionCode)
            val target = PendingIntent.getBroadcast(
                context, id, status, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(target.intentSender)
        }
    }

    /** Forgets the enrollment and the cached catalog; the server URL stays. */
    fun signOut() {
        store.clearEnrollment()
        catalogCache.delete()
    }

    private fun installedVersion(pkg: String): Long? = try {
        val info = context.packageManager.getPackageInfo(pkg, 0)
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** SHA-256 of the certificate that signed every entry of the APK (JAR signature). */
    private fun signerSha256(apk: File): String = try {
        JarFile(apk, true).use { jar ->
            val buf = ByteArray(64 * 1024)
            val certs = jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                jar.getInputStream(entry).use { while (it.read(buf) >= 0) Unit }
                entry.codeSigners?.firstOrNull()?.signerCertPath?.certificates?.firstOrNull()
                    ?: throw VerificationError("Application non signée : installation refusée.")
            }.distinct()
            if (certs.size != 1) throw VerificationError("Signature de l'application invalide : installation refusée.")
            MessageDigest.getInstance("SHA-256").digest(certs[0].encoded).joinToString("") { "%02x".format(it) }
        }
    } catch (e: SecurityException) {
        apk.delete()
        throw VerificationError("Signature de l'application invalide : installation refusée.")
    }
}
