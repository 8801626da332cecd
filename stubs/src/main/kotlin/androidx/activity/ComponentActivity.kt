// Stands in for androidx.activity.ComponentActivity (androidx.activity, an AAR that Maven Central
// serves only for Android builds): an android.app.Activity that hosts a Compose scene, keeps a
// coroutine scope for its lifetime and routes Back to the composition's back handlers.
package androidx.activity

import android.app.Activity
import androidx.compose.ui.ImageComposeScene
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class ComponentActivity : Activity() {

    /** The scene that [androidx.activity.compose.setContent] composes into; null before that. */
    var composeScene: ImageComposeScene? = null
        internal set

    internal val lifecycleCoroutineScope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    /** Back callbacks registered by `BackHandler`, the newest last. */
    internal val backCallbacks = ArrayList<() -> Unit>()

    @Deprecated("Deprecated in android.app.Activity")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull()
        if (callback != null) callback() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    override fun onDestroy() {
        lifecycleCoroutineScope.cancel()
        composeScene?.close()
        composeScene = null
        super.onDestroy()
    }
}
