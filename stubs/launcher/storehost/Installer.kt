/*
 * Plays Android's package installer for a committed PackageInstaller session under Robolectric
 * (whose own installer sends the status without any extras): installs the APK's package and sends
 * the session's status receiver the final status.
 */
package storehost

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import com.solravio.store.InstallResultReceiver
import java.io.File
import org.robolectric.Shadows.shadowOf

object Installer {
    /** The status receiver that StoreEngine handed to the session's commit, once committed. */
    fun status(app: Application, sessionId: Int): PendingIntent? = PendingIntent.getBroadcast(
        app, sessionId, Intent(app, InstallResultReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
    )

    fun finish(app: Application, sessionId: Int, apk: File?, status: Int = PackageInstaller.STATUS_SUCCESS, extras: Intent = Intent()) {
        if (apk != null && status == PackageInstaller.STATUS_SUCCESS) {
            shadowOf(app.packageManager).installPackage(checkNotNull(app.packageManager.getPackageArchiveInfo(apk.path, 0)))
        }
        checkNotNull(status(app, sessionId)) { "session $sessionId was not committed" }
            .send(app, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status))
    }
}
