/*
 * The store's settings in SharedPreferences: the server URL (kept across sign-outs), what
 * enrollment returned (device id, token, label, channel), the last automatic install attempt per
 * package and the highest accepted trust-list seq.
 */
package com.solravio.store

import android.content.Context

class StoreSettings(context: Context) : TrustSeqStore {
    private val prefs = context.getSharedPreferences("jdstore", Context.MODE_PRIVATE)

    fun serverUrl(): String? = prefs.getString(SERVER_URL, null)
    fun setServerUrl(url: String) = prefs.edit().putString(SERVER_URL, url).apply()
    fun token(): String? = prefs.getString(TOKEN, null)
    fun deviceId(): String? = prefs.getString(DEVICE_ID, null)
    fun label(): String = prefs.getString(LABEL, null).orEmpty()
    fun channel(): String = prefs.getString(CHANNEL, null).orEmpty()

    fun saveEnrollment(serverUrl: String, result: EnrollResult) = prefs.edit()
        .putString(SERVER_URL, serverUrl)
        .putString(DEVICE_ID, result.deviceId)
        .putString(TOKEN, result.token)
        .putString(LABEL, result.label)
        .putString(CHANNEL, result.channel)
        .commit()

    /** Forgets the enrollment; the server URL, the trust seq and the attempts stay. */
    fun clearEnrollment() = prefs.edit().remove(DEVICE_ID).remove(TOKEN).remove(LABEL).remove(CHANNEL).commit()

    fun lastAutoAttempt(pkg: String): Long = prefs.getLong(ATTEMPT + pkg, 0L)
    fun setLastAutoAttempt(pkg: String, versionCode: Long) = prefs.edit().putLong(ATTEMPT + pkg, versionCode).commit()

    override fun trustSeq(): Long = prefs.getLong(TRUST_SEQ, 0L)
    override fun setTrustSeq(seq: Long) {
        prefs.edit().putLong(TRUST_SEQ, seq).commit()
    }

    private companion object {
        const val SERVER_URL = "server_url"
        const val TOKEN = "token"
        const val DEVICE_ID = "device_id"
        const val LABEL = "label"
        const val CHANNEL = "channel"
        const val ATTEMPT = "auto_attempt:"
        const val TRUST_SEQ = "trust_seq"
    }
}
