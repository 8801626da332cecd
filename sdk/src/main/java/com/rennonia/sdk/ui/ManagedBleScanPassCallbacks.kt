package com.rennonia.sdk.ui

import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * Callbacks used during a BLE scan pass; scan state is read through [getStep] and [getDevices].
 */
internal class ManagedBleScanPassCallbacks(
    val getStep: () -> FlowStep,
    val getDevices: () -> List<DiscoveredEbtBleDevice>,
    val onScanPassStart: () -> Unit,
    val onDeviceFound: (DiscoveredEbtBleDevice) -> Unit,
    val onStatusLine: (String) -> Unit,
    val onStep: (FlowStep) -> Unit,
    val onLastTag: (DiscoveredEbtBleDevice?) -> Unit,
    val getScanJob: () -> Job?,
    val setScanJob: (Job?) -> Unit,
    val getAutoSelectJob: () -> Job?,
    val setAutoSelectJob: (Job?) -> Unit,
    val getGuidMatchJob: () -> Job?,
    val setGuidMatchJob: (Job?) -> Unit,
    val stopScan: () -> Unit,
    val stopScanTaskOnly: () -> Unit,
    val onFinishSuccess: (JSONObject) -> Unit,
)
