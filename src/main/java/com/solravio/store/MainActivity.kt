/*
 * Hosts the Compose store UI and passes StoreApp the view model plus two callbacks: one opens the
 * install-unknown-apps settings and one launches an installed app. Foreground.visible is true only
 * between onStart and onStop, so it reflects whether the activity is visible. Each onResume
 * triggers a silent refresh. On Android 13 and later, every creation asks for the notification
 * permission again while it is still refused.
 */
package com.solravio.store

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.solravio.store.ui.JDStoreTheme
import com.solravio.store.ui.StoreApp

class MainActivity : ComponentActivity() {
    private val vm: StoreViewModel by viewModels()

    /**
     * Registered as a field so the launcher exists before the activity starts; the result is
     * ignored because Notifier swallows the SecurityException a refusal causes.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* accordée ou non */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            JDStoreTheme {
                StoreApp(
                    vm = vm,
                    onOpenInstallSettings = ::openInstallSettings,
                    onLaunch = ::launchApp,
                )
            }
        }
        // Permission de notification (Android 13+), demandée tant qu'elle n'est pas accordée.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onStart() {
        super.onStart()
        Foreground.visible = true
    }

    // Rafraîchit à chaque retour au premier plan.
    override fun onResume() {
        super.onResume()
        vm.refresh(silent = true)
    }

    override fun onStop() {
        // Cleared before super.onStop, mirroring onStart, so the flag goes false as soon as the
        // activity stops being visible.
        Foreground.visible = false
        super.onStop()
    }

    /**
     * The package: URI opens this app's own entry in the screen where the user allows it to
     * install other packages.
     */
    fun openInstallSettings() {
        startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            )
        )
    }

    fun launchApp(pkg: String) {
        val intent = packageManager.getLaunchIntentForPackage(pkg)
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, so a toast replaces a crash.
        if (intent == null) {
            Toast.makeText(this, "Cette application ne peut pas être ouverte.", Toast.LENGTH_SHORT).show()
        } else {
            startActivity(intent)
        }
    }
}
