/*
 * Stand-in for androidx.activity.compose.setContent: the content runs in an offscreen
 * ImageComposeScene of phone size (1080 x 2400 px at 2.625x), on the main looper, with the activity
 * as LocalLifecycleOwner; the scene stays reachable as ComponentActivity.composeScene.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeScene?.close()
    composeScene = ImageComposeScene(1080, 2400, Density(2.625f), Dispatchers.Main) {
        CompositionLocalProvider(LocalLifecycleOwner provides this) { content() }
    }
}
