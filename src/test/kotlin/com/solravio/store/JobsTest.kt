/*
 * Drives the store end to end under Robolectric: a real MainActivity, the view model, StoreEngine
 * and UpdateWorker talk HTTP to a StoreServer started from a local data directory. Tests act on
 * the activity through Screen, then check the server's records file for the inventory and install
 * reports it received, the shadow package manager for installer sessions and installed packages,
 * and the NotificationManager shadow for notifications. Each test gets a new server and settings,
 * and close() ends the activity before it stops the server.
 */
package com.solravio.store

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import storehost.Installer
import storehost.Screen
import storeserver.StoreServer

/** The jobs, through MainActivity, StoreViewModel, StoreEngine and UpdateWorker against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A var because two tests stop this server and start another, then point the settings at the
     * new URL.
     */
    private var server = startServer()
    /**
     * The URL is saved before any test so that the UI and StoreEngine reach this server.
     */
    private val settings = StoreSettings(app).apply { setServerUrl(server.url) }
    private var controller: ActivityController<MainActivity>? = null
    /**
     * A getter, so each use takes the shadow of the application's current package manager.
     */
    private val pm get() = shadowOf(app.packageManager)

    init {
        pm.setCanRequestPackageInstalls(false) // the device default; Robolectric keeps it across tests
    }

    /**
     * A restarted server reads the same data directory but gets a new port.
     */
    private fun startServer() = StoreServer.start(File("stubs/server/data"), File("target/stub-server"))

    @After
    fun close() {
        // The chain skips tests that never opened the activity.
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    private fun open(): Screen {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return Screen(controller!!.get()).apply {
            settle(2_000)
            shadowOf(app).clearNextStartedActivities() // the notification permission request
        }
    }

    /**
     * Enrolls through the UI with CODE; the assertion message prints the visible texts if the
     * catalog app never appears.
     */
    private fun enrolled(): Screen = open().apply {
        type("Code d'enrôlement", CODE)
        click("Associer")
        assertTrue(texts().toString(), settle { has("Notes de terrain") })
    }

    /**
     * Empty until the server has written its records file, so counts and contains checks then see
     * no report.
     */
    private fun records() = if (server.records.exists()) server.records.readText() else ""

    /**
     * Registers pkg at versionCode with the shadow package manager, so getPackageInfo in
     * StoreEngine finds it as installed.
     */
    private fun installed(pkg: String, versionCode: Long) = pm.installPackage(
        PackageInfo().apply {
            packageName = pkg
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        },
    )

    private fun sessions() = app.packageManager.packageInstaller.allSessions

    /**
     * True once a session for pkg exists and Installer.status gives a value for its id.
     */
    private fun Screen.committed(pkg: String) =
        settle { sessions().any { it.appPackageName == pkg && Installer.status(app, it.sessionId) != null } }

    /**
     * Title and text of each posted notification, in the order the shadow lists them.
     */
    private fun notificationTitles() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }

    @Test
    fun startOpensEnrollmentAndAsksForNotifications() {
        val screen = open()
        assertTrue(screen.has("Associer cet appareil") && screen.has("Code d'enrôlement") && screen.has("Nom de cet appareil"))
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(controller!!.get()).lastRequestedPermission.requestedPermissions.toList(),
        )
    }

    @Test
    fun enrolledStartShowsCatalogAndEachResumeRefreshes() {
        StoreEngine(app).enroll(server.url, CODE, "Terrain 1")
        val screen = open()
        assertTrue(screen.settle { screen.has("Bonjour Terrain 1") && screen.has("Notes de terrain") })
        // Counts the inventory reports in the server records, one per catalog load.
        val reports = { records().lines().count { " inventory " in it } }
        assertTrue(screen.settle { reports() == 2 }) // the view model's first load, then onResume
        // Pausing and resuming triggers one more refresh and so a third report.
        controller!!.pause().resume()
        assertTrue(screen.settle { reports() == 3 })
        assertFalse(screen.has("Associer cet appareil"))
    }

    @Test
    fun enrollSchedulesTheWorkerAndLoadsTheCatalog() {
        enrolled()
        // The device id is the one the server returned at enrollment.
        assertTrue(settings.token() != null && settings.deviceId() == "dev-1")
        val work = checkNotNull(WorkManager.getInstance(app).uniquePeriodicWork("jdstore-updates"))
        assertEquals(UpdateWorker::class.java, work.workerClass)
        assertEquals(TimeUnit.HOURS.toMillis(6), work.repeatIntervalUnit.toMillis(work.repeatInterval))
        assertEquals(androidx.work.NetworkType.CONNECTED, work.constraints?.requiredNetworkType)
        // Scheduling again leaves the same periodic work in place, as assertSame checks.
        UpdateWorker.schedule(app)
        assertSame(work, WorkManager.getInstance(app).uniquePeriodicWork("jdstore-updates"))
    }

    @Test
    fun enrollErrorsGiveTheirMessages() {
        val screen = open()
        // A blank name fails the require in StoreEngine.enroll before any request is sent.
        screen.type("Nom de cet appareil", " ")
        screen.click("Associer")
        assertTrue(screen.settle { screen.has("Saisissez le code et le nom de l'appareil.") })
        screen.type("Nom de cet appareil", "Terrain 2")
        screen.type("Code d'enrôlement", "JD-0000-0000")
        screen.click("Associer")
        assertTrue(screen.settle { screen.has("Code invalide, expiré ou déjà utilisé.") })
        // With the server stopped the enrollment call cannot connect, and since saveEnrollment
        // runs only after success the token stays null.
        server.stop()
        screen.type("Code d'enrôlement", CODE)
        screen.click("Associer")
        assertTrue(screen.settle { screen.has("Serveur injoignable. Vérifiez la connexion Internet.") })
        assertNull(settings.token())
    }

    @Test
    fun catalogShowsOnlyTrustedAppsAndCountsTheOthers() {
        val screen = enrolled()
        assertTrue(screen.has("Feuilles de temps") && screen.has("Canal : stable"))
        // The trust list leaves this app out, so it is hidden and counted in the notice below.
        assertFalse(screen.has("Outil non validé"))
        assertTrue(screen.has("1 application(s) du serveur ne figurent pas"))
        // Seq 3 is the seq of the trust list accepted during the refresh.
        assertEquals(3L, settings.trustSeq())
    }

    @Test
    fun catalogFallsBackOfflineAndA401SignsOut() {
        val screen = enrolled()
        server.stop()
        screen.click("Actualiser")
        // Offline, the catalog comes from catalog.json and is filtered by the cached trust list,
        // so the hidden count still shows.
        assertTrue(screen.settle { screen.has("Hors connexion : dernier catalogue connu.") })
        assertTrue(screen.has("Notes de terrain") && screen.has("1 application(s) du serveur"))
        // A server that does not know this device's token answers 401.
        server = startServer()
        // The new server listens on another port, so the saved URL must follow it.
        settings.setServerUrl(server.url)
        screen.click("Actualiser")
        assertTrue(screen.settle { screen.has("Cet appareil n'est plus autorisé. Demandez un nouveau code.") })
        assertTrue(screen.has("Associer cet appareil"))
        assertNull(settings.token())
        // The 401 signs the device out but keeps the server URL, as clearEnrollment leaves it in
        // place.
        assertEquals(server.url, settings.serverUrl())
    }

    @Test
    fun installAsksForThePermissionThenCommitsAVerifiedSession() {
        val screen = enrolled()
        screen.click("Installer")
        assertTrue(screen.has("Autorisation requise"))
        screen.click("Ouvrir les paramètres")
        val settingsIntent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settingsIntent.action)
        // The settings screen opens for this app's own package.
        assertEquals("package:com.solravio.store", settingsIntent.dataString)
        assertFalse(screen.has("Autorisation requise"))
        screen.click("Installer")
        screen.click("Plus tard")
        assertFalse(screen.has("Autorisation requise"))
        // No session exists: installRelease stops at canInstall before downloading.
        assertTrue(sessions().isEmpty())

        pm.setCanRequestPackageInstalls(true)
        screen.click("Installer")
        assertTrue(screen.committed("com.solravio.notes"))
        // The verified part file was renamed to the .apk name built from the package and version
        // code 3.
        assertTrue(File(app.cacheDir, "downloads/com.solravio.notes-3.apk").isFile)
        assertTrue(screen.settle { screen.has("Installation lancée. Suivez les éventuelles demandes d'Android.") })
    }

    @Test
    fun installRefusesWhatFailsAVerification() {
        pm.setCanRequestPackageInstalls(true)
        val engine = StoreEngine(app)
        engine.enroll(server.url, CODE, "Terrain 3")
        engine.refresh()
        // Reads the raw catalog, including the apps the trust list hides, to get their releases.
        val apps = Parsers.catalog(Api(server.url, settings.token()).catalogText()).apps.associate { it.packageName to it.release }
        val notes = apps.getValue("com.solravio.notes")
        val part = File(app.cacheDir, "downloads/com.solravio.notes-3.part")
        val refused = { release: ReleaseInfo, pkg: String ->
            assertThrows(VerificationError::class.java) { engine.installRelease(pkg, release) { _, _ -> } }.message
        }
        // A SHA-256 that does not match the file is refused, and the part file is deleted as the
        // check below confirms.
        assertEquals("Empreinte SHA-256 incorrecte : installation refusée.", refused(notes.copy(sha256 = "0".repeat(64)), "com.solravio.notes"))
        assertFalse(part.exists())
        assertEquals("Signataire inattendu : installation refusée.", refused(notes.copy(signerSha256 = "0".repeat(64)), "com.solravio.notes"))
        // Signed as its release says, but left out of the signed trust list.
        assertTrue(refused(apps.getValue("org.example.unvetted"), "org.example.unvetted")!!.contains("liste de confiance"))
        // Each refusal throws before commit, so no installer session was created.
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun installResultConfirmsReportsAndRefreshes() {
        pm.setCanRequestPackageInstalls(true)
        val screen = enrolled()
        screen.click("Installer")
        assertTrue(screen.committed("com.solravio.notes"))
        val id = sessions().single().sessionId
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        val pending = { Intent().putExtra(Intent.EXTRA_INTENT, confirm) }

        // While the activity is visible, the pending user action starts Android's confirmation
        // screen directly.
        Installer.finish(app, id, null, PackageInstaller.STATUS_PENDING_USER_ACTION, pending())
        screen.settle(1_000)
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity?.action)

        controller!!.pause().stop()
        // Once stopped, Foreground.visible is false, so the same status posts a notification
        // instead of starting an activity.
        Installer.finish(app, id, null, PackageInstaller.STATUS_PENDING_USER_ACTION, pending())
        screen.settle(1_000)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf("Confirmation requise"), notificationTitles().map { it.first })

        // A final status reports the failure to the server and cancels the confirmation
        // notification.
        Installer.finish(app, id, null, PackageInstaller.STATUS_FAILURE)
        assertTrue(screen.settle { "\"outcome\":\"failure\"" in records() })
        assertTrue(notificationTitles().isEmpty())

        controller!!.start().resume()
        // A successful install is reported with the device id and version 3; InstallBus then makes
        // the view model reload, so the row offers Lancer.
        Installer.finish(app, id, File(app.cacheDir, "downloads/com.solravio.notes-3.apk"))
        assertTrue(screen.settle { "\"outcome\":\"success\"" in records() })
        assertTrue(records().contains("event device=dev-1 {\"package\":\"com.solravio.notes\",\"versionCode\":3"))
        assertTrue(screen.settle { screen.has("Lancer") && screen.has("À jour (1.2.0)") })
    }

    @Test
    fun launchOpensAnInstalledAppOrSaysItCannot() {
        installed("com.solravio.notes", 3)
        val screen = enrolled()
        // With no launcher activity for the package, Lancer shows a toast instead.
        screen.click("Lancer")
        assertEquals("Cette application ne peut pas être ouverte.", ShadowToast.getTextOfLatestToast())
        val main = ComponentName("com.solravio.notes", "com.solravio.notes.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        screen.click("Lancer")
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun selfUpdateShowsItsCardAndInstallsLikeAnyApp() {
        pm.setCanRequestPackageInstalls(true)
        val screen = enrolled()
        // The store's own update comes from selfUpdate and is shown only because its version code
        // is above the installed one.
        assertTrue(screen.has("Mise à jour de JDStore") && screen.has("Version 0.2.0 disponible."))
        screen.click("Mettre à jour JDStore")
        // The store's update goes through the same verified install as any catalog app, under its
        // own package name.
        assertTrue(screen.committed("com.solravio.store"))
    }

    @Test
    fun inventoryReportsTheInstalledCatalogApps() {
        installed("com.solravio.timesheet", 5)
        installed("org.example.other", 1)
        val screen = enrolled()
        assertTrue(screen.has("Mise à jour disponible : 2.0.1"))
        assertTrue(screen.settle { " inventory " in records() })
        // org.example.other is installed but not in the catalog, so syncInventory leaves it out of
        // the report.
        assertTrue(records().contains("inventory device=dev-1 {\"installed\":[{\"package\":\"com.solravio.timesheet\",\"versionCode\":5}]}"))
    }

    @Test
    fun backgroundUpdatesInstallOncePerVersionThenNotify() {
        val engine = StoreEngine(app)
        val work = { runBlocking { UpdateWorker(app, WorkerParameters()).doWork() } }
        // Before enrollment the worker succeeds without contacting the server.
        assertEquals(ListenableWorker.Result.success(), work()) // not enrolled: nothing to do
        engine.enroll(server.url, CODE, "Terrain 4")
        installed("com.solravio.notes", 2)
        pm.setCanRequestPackageInstalls(true)
        assertEquals(ListenableWorker.Result.success(), work())
        // Notes is installed at 2 and the catalog offers 3, so the worker starts sessions for it
        // and for the store.
        assertEquals(setOf("com.solravio.store", "com.solravio.notes"), sessions().map { it.appPackageName }.toSet())
        assertEquals(3L, settings.lastAutoAttempt("com.solravio.notes"))
        assertTrue(notificationTitles().isEmpty())
        assertTrue(records().contains("{\"installed\":[{\"package\":\"com.solravio.notes\",\"versionCode\":2}]}"))

        // A second run creates no new session: the recorded attempt for version 3 makes the worker
        // notify about the two pending updates instead.
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals(2, sessions().size)
        assertEquals(listOf("Mises à jour disponibles" to "2 applications peuvent être mises à jour."), notificationTitles())

        server.stop()
        // An unreachable server makes the worker ask for a retry.
        assertEquals(ListenableWorker.Result.retry(), work())
        server = startServer()
        settings.setServerUrl(server.url)
        // The new server rejects the token; the worker still succeeds, and the device is no longer
        // enrolled.
        assertEquals(ListenableWorker.Result.success(), work())
        assertFalse(engine.isEnrolled)
    }

    @Test
    fun helpOpensAndCloses() {
        val screen = open()
        screen.click("Aide")
        assertTrue(screen.has("Entrée du magasin privé Acme Software."))
        screen.click("OK")
        assertFalse(screen.has("Entrée du magasin privé Acme Software."))
    }

    @Test
    fun signOutReturnsToEnrollmentAndKeepsTheServer() {
        val screen = enrolled()
        screen.click("Menu")
        screen.click("Désenrôler")
        assertTrue(screen.settle { screen.has("Associer cet appareil") })
        assertNull(settings.token())
        assertEquals(server.url, settings.serverUrl())
        // Signing out also deletes the cached catalog, so no offline catalog remains.
        assertFalse(File(app.filesDir, "catalog.json").exists())
    }

    private companion object {
        /**
         * The enrollment code this server accepts, unlike the JD-0000-0000 code rejected above.
         */
        const val CODE = "JD-4821-7730"
    }
}
