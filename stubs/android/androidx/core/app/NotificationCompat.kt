/*
 * Stand-in for androidx.core.app.NotificationCompat and NotificationManagerCompat: hand on to the
 * platform's Notification.Builder and NotificationManager.
 */
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    class Builder(context: Context, channelId: String) {
        /**
         * This hands straight to the platform's Notification.Builder(context, channelId), which
         * exists only from API 26, unlike NotificationCompat.Builder.
         */
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence) = apply { builder.setContentText(text) }
        fun setContentIntent(intent: PendingIntent) = apply { builder.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun build(): Notification = builder.build()
    }
}

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)
    fun cancel(id: Int) = manager.cancel(id)

    companion object {
        fun from(context: Context) = NotificationManagerCompat(context.getSystemService(NotificationManager::class.java))
    }
}
