/*
 * Stand-in for androidx.activity's viewModels(): one view model per class, created with the
 * Application and kept in the activity's ViewModelStore.
 */
package androidx.activity

import android.app.Application
import androidx.lifecycle.ViewModel

inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> = lazy {
    val key = VM::class.java.name
    viewModelStore.get(key) as VM?
        ?: VM::class.java.getConstructor(Application::class.java).newInstance(application).also { viewModelStore.put(key, it) }
}
