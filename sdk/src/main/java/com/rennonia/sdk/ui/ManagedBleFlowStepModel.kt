package com.rennonia.sdk.ui

import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.models.CustodyProofCollector
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Immutable inputs for the managed BLE flow step. */
internal data class ManagedBleFlowStepModel(
    val step: FlowStep,
    val statusLine: String,
    val targetGuid: String?,
    val custodySession: CustodyPromptSession?,
    val showPostProofEbtBleReminder: Boolean,
    val devices: List<DiscoveredEbtBleDevice>,
    val envelope: ManagedFlowEnvelope,
    val operation: String,
    val custodyProofCollector: CustodyProofCollector,
    val scope: CoroutineScope,
    val onStatusLine: (String) -> Unit,
    val onStep: (FlowStep) -> Unit,
    val onLastTag: (DiscoveredEbtBleDevice) -> Unit,
    val stopScan: () -> Unit,
    val onFinishSuccess: (JSONObject) -> Unit,
    val selectedDeviceId: String?,
    val tagIsOther: Boolean,
    val onSelectDevice: (String) -> Unit,
    val onSearchAgain: () -> Unit,
    val onCancel: () -> Unit,
    val useMockBle: Boolean
)
