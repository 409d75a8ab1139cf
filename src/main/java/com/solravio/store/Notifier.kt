/*
 * Posts and removes store notifications on one channel that is created the first time anything is
 * shown. show builds an auto-cancelling notification whose tap fires the given PendingIntent.
 * updatesAvailable always reuses one fixed id, so a new count replaces the old one. userAction
 * keys both the notification id and the request code on the package name's hash, giving each
 * pending install confirmation its own entry, which cancel removes with the same hash.
 */
package com.solravio.store

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Notifications de la boutique : disponibilité des mises à jour et confirmation requise. */
object Notifier {
    private const val CHANNEL = "jdstore_updates"
    private const val ID_UPDATES = 1

    /**
     * The channel is created only when missing, so settings the user changed on it are kept.
     */
    private fun ensureChannel(ctx: Context) {
        val manager = ctx.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Applications et mises à jour", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    private fun show(ctx: Context, id: Int, title: String, text: String, target: PendingIntent) {
        ensureChannel(ctx)
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(target)
            .setAutoCancel(true)
            .build()
        // notify throws SecurityException when the notification permission is refused; posting
        // then silently does nothing.
        try {
            NotificationManagerCompat.from(ctx).notify(id, notification)
        } catch (_: SecurityException) {
            // Permission de notification refusée : rien à faire.
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call;
     * CLEAR_TOP brings an existing MainActivity forward instead of stacking another.
     */
    private fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 0,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun userAction(context: Context, pkg: String, confirm: Intent) {
        // The per-package request code keeps confirmation intents for different packages apart,
        // since FLAG_UPDATE_CURRENT would otherwise overwrite one with the next.
        val target = PendingIntent.getActivity(
            context,
            pkg.hashCode(),
            confirm,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        show(
            context,
            pkg.hashCode(),
            "Confirmation requise",
            "Touchez pour terminer l'installation de $pkg.",
            target
        )
    }

    fun cancel(context: Context, pkg: String) {
        // Uses the same pkg.hashCode() id as userAction, so it removes exactly that package's
        // confirmation.
        NotificationManagerCompat.from(context).cancel(pkg.hashCode())
    }

    fun updatesAvailable(context: Context, count: Int) {
        show(
            context,
            ID_UPDATES,
            "Mises à jour disponibles",
            if (count == 1) "1 application peut être mise à jour." else "$count applications peuvent être mises à jour.",
            openApp(context)
        )
    }
}
