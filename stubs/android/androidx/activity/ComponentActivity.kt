/*
 * Stand-in for androidx.activity.ComponentActivity (its AAR cannot be used here): an Activity that
 * is a LifecycleOwner and a ViewModelStoreOwner, keeps the offscreen Compose scene that
 * setContent hosts, and answers registerForActivityResult for permission requests.
 */
package androidx.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore = ViewModelStore()
    private val results = mutableListOf<(Boolean) -> Unit>()

    /** The scene that setContent renders into; the host draws it and sends it input. */
    var composeScene: ImageComposeScene? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) viewModelStore.clear()
        composeScene?.close()
        super.onDestroy()
    }

    @Suppress("UNCHECKED_CAST")
    fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: (O) -> Unit): ActivityResultLauncher<I> {
        val requestCode = results.size
        results += { granted -> callback(granted as O) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                // Only RequestPermission does anything here; launching any other contract does
                // nothing, whereas AndroidX starts it.
                if (contract is ActivityResultContracts.RequestPermission) requestPermissions(arrayOf(input as String), requestCode)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        results.getOrNull(requestCode)?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }
}
