// Stands in for androidx.activity.compose (setContent, BackHandler) from androidx.activity:activity-compose,
// which Maven Central serves only for Android builds. The composition lives in Compose's
// ImageComposeScene: it lays out, runs its effects on the Android main looper, takes pointer
// events and renders to an image; frames are driven from the main looper while the activity lives.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers

private const val FRAME_MS = 16L

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val metrics = resources.displayMetrics
    val scene = ImageComposeScene(
        width = metrics.widthPixels,
        height = metrics.heightPixels,
        density = Density(metrics.density, resources.configuration.fontScale),
        coroutineContext = Dispatchers.Main,
    )
    composeScene?.close()
    composeScene = scene
    scene.setContent {
        CompositionLocalProvider(LocalContext provides this) { content() }
    }
    val handler = Handler(Looper.getMainLooper())
    handler.post(object : Runnable {
        override fun run() {
            if (composeScene !== scene || isDestroyed) return
            if (scene.hasInvalidations()) scene.render(SystemClock.uptimeMillis() * 1_000_000L)
            handler.postDelayed(this, FRAME_MS)
        }
    })
}

/** Calls [onBack] when the hosting activity's Back is pressed, while [enabled]. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val currentOnBack = rememberUpdatedState(onBack)
    DisposableEffect(activity, enabled) {
        val callback: () -> Unit = { currentOnBack.value() }
        if (enabled) activity.backCallbacks.add(callback)
        onDispose { activity.backCallbacks.remove(callback) }
    }
}
