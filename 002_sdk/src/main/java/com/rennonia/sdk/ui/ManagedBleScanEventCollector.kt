package com.rennonia.sdk.ui

import com.rennonia.sdk.ble.BagIdScanEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class ManagedBleScanEventCollector(
    private val request: ManagedBleScanPassRequest,
    private val callbacks: ManagedBleScanPassCallbacks,
) : FlowCollector<BagIdScanEvent> {
    override suspend fun emit(value: BagIdScanEvent) {
        // Callbacks update UI state, so each event is handled on the main thread. Immediate skips
        // a re-dispatch when already there.
        withContext(Dispatchers.Main.immediate) {
            when (value) {
                is BagIdScanEvent.DeviceFound -> {
                    onManagedBleDeviceFound(value.device, request, callbacks)
                }
                is BagIdScanEvent.ScanError -> callbacks.onStatusLine(value.message)
            }
        }
    }
}
