package com.rennonia.sdk.ui

import org.json.JSONObject

/**
 * Flow-specific callbacks used while initializing the managed BLE flow.
 */
private class ManagedBleFlowInitCallbacks(
    val onSdkReady: () -> Unit,
    val onStartScanning: () -> Unit,
    val onRequestPermissions: () -> Unit,
    val onFinishSuccess: (data: JSONObject) -> Unit,
)
