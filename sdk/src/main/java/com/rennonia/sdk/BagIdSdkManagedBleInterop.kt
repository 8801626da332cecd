/*
 * Exposes managed BLE custody and operation features as extension functions on BagIdSdk, each
 * forwarding directly to ManagedBleCustodyHost or ManagedBleFlowRunner. Custody state lives in the
 * shared ManagedBleCustodyHost, so the collector, prompt flow, submit, cancel and reset calls all
 * act on the same host state regardless of which BagIdSdk receiver calls them. Operations either
 * let the runner scan and connect itself or start from a device the caller already discovered.
 */
package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.models.CustodyProofCollector
import com.rennonia.sdk.ui.ManagedBleCustodyHost
import com.rennonia.sdk.ui.ManagedBleFlowRunner
import com.rennonia.sdk.ui.parseManagedFlowPayload
import kotlinx.coroutines.flow.StateFlow

fun BagIdSdk.managedBleCustodyProofCollector(): CustodyProofCollector = ManagedBleCustodyHost.custodyProofCollector

val BagIdSdk.managedBleCustodyPrompt: StateFlow<ManagedBleCustodyHost.Prompt?>
    get() = ManagedBleCustodyHost.prompt

fun BagIdSdk.submitManagedBleCustodyProof(recordLocator: String, surname: String) {
    ManagedBleCustodyHost.submitProof(recordLocator, surname)
}

fun BagIdSdk.cancelManagedBleCustodyProof() {
    ManagedBleCustodyHost.cancelProof()
}

fun BagIdSdk.resetManagedBleCustodyHost() {
    ManagedBleCustodyHost.reset()
}

/**
 * The payload string goes to the runner unparsed, and the runner does its own scanning before
 * connecting.
 */
suspend fun BagIdSdk.runBleOperation(
    operation: String,
    payloadJson: String,
    custodyProofCollector: CustodyProofCollector? = null
): String = ManagedBleFlowRunner.scanConnectAndRunOperation(operation, payloadJson, custodyProofCollector)

suspend fun BagIdSdk.connectAndRunBleOperation(
    device: DiscoveredEbtBleDevice,
    operation: String,
    payloadJson: String,
    custodyProofCollector: CustodyProofCollector? = null,
    onStatus: (String) -> Unit = {}
): String {
    // Parsing runs before connectAndRunOperation, so any failure from parseManagedFlowPayload
    // occurs before the device is contacted.
    val envelope = parseManagedFlowPayload(payloadJson)
    return ManagedBleFlowRunner.connectAndRunOperation(device, operation, envelope, custodyProofCollector, onStatus)
}

suspend fun BagIdSdk.findDeviceByGuidAmong(
    candidates: Collection<DiscoveredEbtBleDevice>,
    targetGuid: String,
    onStatus: (String) -> Unit = {}
): DiscoveredEbtBleDevice? = ManagedBleFlowRunner.findDeviceByGuidAmong(candidates, targetGuid, onStatus)

/**
 * Unlike findDeviceByGuidAmong, this also takes a scan timeout.
 */
suspend fun BagIdSdk.tryResolveDeviceByGuid(
    targetGuid: String,
    candidates: List<DiscoveredEbtBleDevice>,
    scanTimeoutMs: Long,
    onStatus: (String) -> Unit
): DiscoveredEbtBleDevice? =
    ManagedBleFlowRunner.tryResolveDeviceByGuid(targetGuid, candidates, scanTimeoutMs, onStatus = onStatus)

/**
 * Without an explicit timeout, the connection attempt gets 12,000 ms (12 seconds).
 */
suspend fun BagIdSdk.connectEbtWithScanFallback(
    device: DiscoveredEbtBleDevice,
    timeoutMs: Long = 12_000L,
    onStatus: (String) -> Unit = {}
): Result<Unit> = ManagedBleFlowRunner.connectEbtWithScanFallback(device, timeoutMs, onStatus)
