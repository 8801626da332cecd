// Stands in for LocalContext of Android's Compose UI (androidx.compose.ui.platform), which the
// desktop Compose artifacts lack: the Android Context of the composition, provided by its host.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { error("CompositionLocal LocalContext not present") }
