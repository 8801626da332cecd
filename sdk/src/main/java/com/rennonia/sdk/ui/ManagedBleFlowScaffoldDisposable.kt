/*
 * Tears down the managed BLE flow when its Compose effect is disposed. dispose first cancels and
 * clears the scan, auto-select and GUID-match jobs through stopScan, then launches an EBT
 * disconnect in the given scope, logging any failure instead of rethrowing it. stopScan is a
 * standalone function, not tied to disposal.
 */
package com.rennonia.sdk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.rennonia.sdk.BagIdSdk
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ManagedBleFlowScaffoldDisposable(
    private val scope: CoroutineScope,
    private val scanJob: MutableState<Job?>,
    private val autoSelectJob: MutableState<Job?>,
    private val guidMatchJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        stopScan(scanJob, autoSelectJob, guidMatchJob)
        // The disconnect call is suspending, so it runs in a launched coroutine, and dispose
        // returns without waiting for it.
        scope.launch {
            runCatching { BagIdSdk.disconnectEbt() }.onFailure { e ->
                Napier.w("ManagedBleFlow disconnect on dispose: ${e.message}")
            }
        }
    }
}

/** Cancels the scan and its helper jobs and clears them. */
internal fun stopScan(
    scanJob: MutableState<Job?>,
    autoSelectJob: MutableState<Job?>,
    guidMatchJob: MutableState<Job?>,
) {
    listOf(scanJob, autoSelectJob, guidMatchJob).forEach { job ->
        job.value?.cancel()
        job.value = null
    }
}
