package com.rennonia.sdk.ui

import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

/**
 * Adds a found device to the list while scanning. Inside the auto-select window it connects at
 * once to the device named by `selection.deviceId`, or to the one whose FICR matches the payload's
 * unique device id.
 */
internal fun onManagedBleDeviceFound(
    device: DiscoveredEbtBleDevice,
    request: ManagedBleScanPassRequest,
    callbacks: ManagedBleScanPassCallbacks,
) {
    if (callbacks.getStep() != FlowStep.Scanning) return
    callbacks.onDeviceFound(device)
    if (callbacks.getAutoSelectJob()?.isActive != true) return
    val selectedId = request.envelope.selection?.deviceId
    if (selectedId != null && deviceIdsMatch(device.deviceId, selectedId)) {
        autoSelectManagedBleDevice(device, callbacks)
        return
    }
    val targetGuid = request.targetGuid ?: return
    // The advertised id wins over the GUID, as in the headless resolution.
    val ficr = request.envelope.advertisedUniqueId() ?: targetGuid
    callbacks.getGuidMatchJob()?.cancel()
    callbacks.setGuidMatchJob(
        request.scope.launch {
            val hit = ManagedBleFlowRunner.findDeviceByGuidAmong(callbacks.getDevices(), ficr) ?: return@launch
            if (callbacks.getStep() == FlowStep.Scanning) autoSelectManagedBleDevice(hit, callbacks)
        },
    )
}

/** Stops scanning and moves to Connecting with [device]; the screen then runs the operation on it. */
internal fun autoSelectManagedBleDevice(device: DiscoveredEbtBleDevice, callbacks: ManagedBleScanPassCallbacks) {
    callbacks.stopScan()
    callbacks.onStep(FlowStep.Connecting)
    callbacks.onLastTag(device)
}
