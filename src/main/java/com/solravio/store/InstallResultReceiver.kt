/*
 * Receives the status of a committed PackageInstaller session. A pending user action opens
 * Android's confirmation screen when the store is visible, else posts a notification; a final
 * status is reported to the server, clears that notification and tells the view model through
 * InstallBus.
 */
package com.solravio.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.IOException
import kotlin.concurrent.thread

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pkg = intent.getStringExtra(EXTRA_PACKAGE) ?: return
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            if (Foreground.visible) {
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                Notifier.userAction(context, pkg, confirm)
            }
            return
        }
        Notifier.cancel(context, pkg)
        val versionCode = intent.getLongExtra(EXTRA_VERSION, 0L)
        val outcome = if (status == PackageInstaller.STATUS_SUCCESS) "success" else "failure"
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        val settings = StoreSettings(context)
        val pending = goAsync()
        thread {
            try {
                val url = settings.serverUrl()
                if (url != null && settings.token() != null) {
                    Api(url, settings.token()).sendEvent(pkg, versionCode, outcome, status, message)
                }
            } catch (e: IOException) {
                // The report is best effort; the install itself is done.
            } finally {
                InstallBus.post(pkg)
                pending.finish()
            }
        }
    }

    companion object {
        const val EXTRA_PACKAGE = "com.solravio.store.extra.PACKAGE"
        const val EXTRA_VERSION = "com.solravio.store.extra.VERSION_CODE"
    }
}
