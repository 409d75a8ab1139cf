/*
 * Host-side driver of the offscreen Compose scene that the androidx.activity stand-in keeps: it
 * lets the main looper and the frames run, reads the texts on screen, clicks and types through the
 * semantics actions, and writes the scene to a PNG. Used by the start (JDStoreStart) and the tests.
 */
package storehost

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.Shadows.shadowOf

class Screen(private val activity: ComponentActivity) {
    private var frameNanos = 0L
    private val scene get() = checkNotNull(activity.composeScene) { "setContent was not called" }

    /** Runs the looper and frames until [done] holds (or [timeoutMs] passes); background work gets real time. */
    fun settle(timeoutMs: Long = 15_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        var quiet = 0
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            frameNanos += 16_000_000L
            scene.render(frameNanos)
            if (done()) return true
            quiet = if (scene.hasInvalidations()) 0 else quiet + 1
            if (timeoutMs <= 2_000 && quiet > 20) return false
            Thread.sleep(5)
        }
        return done()
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text the screen shows, in layout order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }.filter { it.isNotBlank() }

    fun has(text: String): Boolean = texts().any { text in it }

    private fun node(text: String) = nodes().firstOrNull { n -> n.texts().any { it == text } }
        ?: error("Nothing on screen reads \"$text\": ${texts()}")

    fun click(text: String) {
        checkNotNull(node(text).config.getOrNull(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }.invoke()
        settle(1_000)
    }

    /** Types into the field whose label reads [label]. */
    fun type(label: String, value: String) {
        checkNotNull(node(label).config.getOrNull(SemanticsActions.SetText)?.action) { "\"$label\" is no text field" }
            .invoke(AnnotatedString(value))
        settle(1_000)
    }

    fun png(file: File): File {
        frameNanos += 16_000_000L
        val data = checkNotNull(scene.render(frameNanos).encodeToData(EncodedImageFormat.PNG))
        file.parentFile?.mkdirs()
        file.writeBytes(data.bytes)
        return file
    }
}
