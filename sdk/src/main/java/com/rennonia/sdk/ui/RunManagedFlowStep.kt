/*
 * Runs one managed BLE flow step for a device. runManagedConnectOrMock picks the simulator or the
 * real runner by useMockBle. The returned string is parsed as a JSON object and passed to
 * onFinishSuccess. Mock mode ignores the envelope, the custody proof collector and the status-line
 * callback.
 */
package com.rennonia.sdk.ui

import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.models.CustodyProofCollector
import org.json.JSONObject

internal suspend fun runManagedFlowStep(model: ManagedBleFlowStepModel, device: DiscoveredEbtBleDevice) {
    val resultJson = runManagedConnectOrMock(
        useMockBle = model.useMockBle,
        device = device,
        operation = model.operation,
        envelope = model.envelope,
        custodyProofCollector = model.custodyProofCollector,
        onStatusLine = model.onStatusLine,
    )
    // If the result is not a valid JSON object, JSONObject throws and onFinishSuccess is never
    // called.
    val result = JSONObject(resultJson)
    model.onFinishSuccess(result)
}

/** Mock BLE mode returns the simulator's result; otherwise the runner connects and runs the operation. */
internal suspend fun runManagedConnectOrMock(
    useMockBle: Boolean,
    device: DiscoveredEbtBleDevice,
    operation: String,
    envelope: ManagedFlowEnvelope,
    custodyProofCollector: CustodyProofCollector,
    onStatusLine: (String) -> Unit,
): String =
    if (useMockBle) {
        ManagedBleSimulatorMock.completeOperation(operation, device)
    } else {
        ManagedBleFlowRunner.connectAndRunOperation(device, operation, envelope, custodyProofCollector, onStatusLine)
    }
