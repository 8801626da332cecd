package com.rennonia.sdk.ui

import android.bluetooth.BluetoothAdapter
import com.rennonia.sdk.models.CustodyProofCollector
import kotlinx.coroutines.CoroutineScope

/**
 * Immutable inputs for a BLE scan pass.
 */
internal data class ManagedBleScanPassRequest(
    val sdkReady: Boolean,
    val step: FlowStep,
    val targetGuid: String?,
    val envelope: ManagedFlowEnvelope,
    val operation: String,
    val custodyProofCollector: CustodyProofCollector,
    val scope: CoroutineScope,
    val bluetoothAdapter: () -> BluetoothAdapter?,
    val useMockBle: Boolean = false,
    val tagTypeWire: String? = null,
)
