/*
 * The start (not part of the test suite): Robolectric is the Android host. It starts the stand-in
 * server (stubs/server), points the app's stored server URL at it, launches the real MainActivity,
 * lets it settle and writes what the screen shows to a PNG whose path it prints.
 * -Djdstore.code=CODE types an enrollment code and presses "Associer"; -Djdstore.install=true then
 * allows installs (the device setting) and presses the first "Installer", playing Android's
 * installer for the committed session.
 */
package storehost

import com.solravio.store.MainActivity
import com.solravio.store.StoreSettings
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storeserver.StoreServer

@RunWith(RobolectricTestRunner::class)
class JDStoreStart {
    @Test
    fun start() {
        val server = StoreServer.start(File("stubs/server/data"), File("target/stub-server"))
        val app = RuntimeEnvironment.getApplication()
        StoreSettings(app).setServerUrl(server.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen(activity)
        screen.settle(2_000)
        System.getProperty("jdstore.code")?.let { code ->
            screen.type("Code d'enrôlement", code)
            screen.click("Associer")
            screen.settle { screen.has("Installer") || screen.has("Code invalide") }
        }
        if (System.getProperty("jdstore.install") == "true") {
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            screen.click("Installer")
            val session = app.packageManager.packageInstaller.allSessions
            screen.settle { session.isNotEmpty() && Installer.status(app, session.last().sessionId) != null }
            // Android's part: install what the session received, then report success.
            Installer.finish(app, session.last().sessionId, File(app.cacheDir, "downloads").listFiles()!!.single { it.name.endsWith(".apk") })
            screen.settle { screen.has("Lancer") }
            screen.settle(2_000)
        }
        val png = screen.png(File("target/jdstore-start.png").absoluteFile)
        println("Screen: " + screen.texts().joinToString(" | "))
        println("Server: ${server.url} (records: ${server.records.absolutePath})")
        println("PNG: ${png.path}")
        server.stop()
    }
}
