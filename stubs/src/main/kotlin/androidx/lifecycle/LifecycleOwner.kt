// Stands in for androidx.lifecycle.lifecycleScope (androidx.lifecycle:lifecycle-runtime-ktx, served
// by Maven Central only as an Android AAR): a scope on Dispatchers.Main.immediate, cancelled when
// the activity is destroyed.
package androidx.lifecycle

import androidx.activity.ComponentActivity
import kotlinx.coroutines.CoroutineScope

val ComponentActivity.lifecycleScope: CoroutineScope
    get() = lifecycleCoroutineScope
