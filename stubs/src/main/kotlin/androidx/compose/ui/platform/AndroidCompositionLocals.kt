// Stands in for androidx.compose.ui.platform.LocalContext (Compose UI's Android build; the desktop
// build on the class path has none): the Context of the activity that hosts the composition,
// provided by androidx.activity.compose.setContent.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
