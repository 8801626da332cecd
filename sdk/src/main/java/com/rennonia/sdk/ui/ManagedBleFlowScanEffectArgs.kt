/*
 * Immutable holder that gathers everything one managed-flow scan pass reads into a single
 * argument; the Bluetooth adapter is supplied through a function and is not captured as a value.
 */
package com.rennonia.sdk.ui

import android.bluetooth.BluetoothAdapter
import com.rennonia.sdk.models.CustodyProofCollector
import kotlinx.coroutines.CoroutineScope

internal class ManagedBleFlowScanEffectArgs(
    val sdkReady: Boolean,
    val step: FlowStep,
    val scope: CoroutineScope,
    val targetGuid: String?,
    val envelope: ManagedFlowEnvelope,
    val operation: String,
    val custodyProofCollector: CustodyProofCollector,
    val bluetoothAdapter: () -> BluetoothAdapter?,
    val callbacks: ManagedBleScanPassCallbacks,
    val scanGeneration: Int,
    val useMockBle: Boolean,
    val tagTypeWire: String?,
)
